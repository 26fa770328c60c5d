/*
 * Checks on one connection that persistent maxattribute rows with a domainid name an existing
 * maxdomain and agree with its type, length and scale. Four queries run in turn, and each
 * offending row gets its own Report from a configdb message, with no repair. The length step runs
 * one extra query per row to find the longest stored domain value. That value decides between a
 * data-too-big message and a plain definition mismatch. Tenant limits come from getTenantClause,
 * with the alias a on the joined queries.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ServerType;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.StringUtility;

/** Verify all valuelist domains are valid and all persistent attributes's have one and the same maxtype as the domain.
 * This check may be done for a specific tenant.
 *
 */
public class VerifyValueListColumns extends CheckTenantData
{

	/** Constructor - passes to super */
	public VerifyValueListColumns(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
	{
		super(mdi, ic, vl);
	}


	/** Verify the valuelist columns
	 * Domains are valid and the maxtype's are the same.
	 */
	@Override
	public void checkPerConnection(Connection dc, ValidateLogger vl ) throws Exception
	{
		// Domain not present. On SQL Server and DB2 empty domainid's are skipped as well
		String query;
		// SQL Server and DB2 add the domainid <> '' filter; other servers run without it.
		// getTenantClause() takes no alias here because only maxattribute is in the outer query.
		if ( !di.getServerType().equals(ServerType.SQLServer) && !di.getServerType().equals(ServerType.DB2) )
			query = "select objectname, attributename, domainid from maxattribute where persistent = 1 and domainid is not null " +
				"and domainid not in (select domainid from maxdomain)" + getTenantClause();
		else
			query = "select objectname, attributename, domainid from maxattribute where persistent = 1 and domainid is not null "+
				"and (domainid <> '') and domainid not in (select domainid from maxdomain)" + getTenantClause();

		AttributeStorageDefinition asd = new AttributeStorageDefinition( new String[] { "objectname", "attributename", "domainid" } );
		List<AttributeStorage> list = SQLUtility.selectAll( dc, query, asd );
		for (AttributeStorage as : list)
		{
			String column = as.getString("objectname") + "." + as.getString("attributename");
			MXException mxe = new MXApplicationException("configdb", "MISSINGDOMAIN", new Object[] 
			      {	column, as.getString("domainid") });
			// Unlike a list message, each missing domain is a separate Report whose arguments are
			// the column and the domain id.
			ICMessage icm = new ICMessage(mxe);
			reportProblem( new Report(icm, di, null, vl) );
		}

		
		// Domain and column data types are different. ALN columns with an UPPER/LOWER domain get a warning
		String query2 = "select objectname, attributename, a.domainid as domainid, a.maxtype as maxtype, d.maxtype as domaintype " +
				"from maxattribute a, maxdomain d where a.domainid = d.domainid and a.persistent = 1 and " +
				"((a.maxtype = 'YORN' and d.maxtype != 'UPPER') or " +
				"(a.maxtype != 'YORN' and  a.maxtype != d.maxtype)) " + getTenantClause( "a" );

		// A YORN column passes only with an UPPER domain, and any other column passes only when
		// its maxtype equals the domain's. So YORN with ALN, or DECIMAL with INTEGER, is returned.
		AttributeStorageDefinition asd2 = new AttributeStorageDefinition( new String[] 
      		{ "objectname", "attributename", "domainid", "maxtype", "domaintype" } );		
		List<AttributeStorage> list2 = SQLUtility.selectAll( dc, query2, asd2 );
		for (AttributeStorage as : list2)
		{
			String column = as.getString("objectname") + "." + as.getString("attributename");
			String domain = as.getString("domainid");
			String colDef = as.getString("maxtype");
			String domDef = as.getString("domaintype");
			String msgKey = "BADDOMAINDATADEF";
			// An ALN column on an UPPER or LOWER domain gets the W variant of the key; every other
			// mismatch keeps BADDOMAINDATADEF.
			if (colDef.equals("ALN") && (domDef.equals("UPPER") || domDef.equals("LOWER")))
				msgKey = "BADDOMAINDATADEFW";
			MXException mxe = new MXApplicationException("configdb", msgKey, new Object[] 
			         { column, colDef, domain, domDef } );
			ICMessage icm = new ICMessage(mxe);
			reportProblem( new Report(icm, di, null, vl) );
		}

	
		// Definition length is smaller than domain length for same domain type.
		// Reported as too big when the domain data does not fit the column
		String query3 = "select objectname, attributename, a.domainid as domainid, a.maxtype as maxtype, " +
				"d.maxtype as dommaxtype, d.domaintype as domaintype, a.length as length,  d.length as domlength " +
				"from maxattribute a, maxdomain d where a.domainid = d.domainid and a.persistent = 1 and " +
				"(a.maxtype = d.maxtype or (a.maxtype = 'ALN' and d.maxtype in ('UPPER', 'LOWER') )) and " +
				"a.maxtype in ('ALN', 'UPPER', 'LOWER', 'GL', 'LONGALN', 'CRYPTO', 'CRYPTOX') and " +
				"a.length < d.length" + getTenantClause( "a" );
		// Rows from query3 are string-like columns shorter than their domain, with ALN on an
		// UPPER/LOWER domain counted as the same type. The two lengths are read as Integer for the
		// comparison below.
		AttributeStorageDefinition asd3 = new AttributeStorageDefinition( new String[] 
      			{ "objectname", "attributename", "domainid", "maxtype", "dommaxtype", 
				"domaintype" } );		
		asd3.addDefinition( "length", AttributeClass.Integer );
		asd3.addDefinition( "domlength", AttributeClass.Integer );
		List<AttributeStorage> list3 = SQLUtility.selectAll( dc, query3, asd3 );
		for (AttributeStorage as : list3)
		{
			ICMessage icm = null;
			String domain = as.getString("domainid");
			// The domain type is mapped through the DOMTYPE synonym; an ALN result reads values
			// from alndomain, and any other result reads from synonymdomain.
			String domainType = di.getSynonymMaxValue( as.getString("domaintype"), "DOMTYPE");
			String dTable = "synonymdomain";
			if (domainType.equals("ALN")) dTable = "alndomain";
			String domQuery = StringUtility.replaceAll( 
					"select max(length(value)) from <domain table> where domainid = '<domainid>' ", 
					new Object[] {"<domain table>", dTable, "<domainid>", domain} );
			// replaceFirst hits the length in max(length(value)), because that is the first
			// occurrence in the template, ahead of the substituted table and domain names.
			if (di.getServerType().equals(ServerType.SQLServer))
				domQuery = domQuery.replaceFirst("length", "len");
			Integer largestValue = SQLUtility.selectFirstInteger( dc, domQuery );
			// max() over a domain with no values gives null, which becomes 0 and so always falls
			// to the definition-mismatch branch.
			if (largestValue == null)
				largestValue = Integer.valueOf(0);
			// With column length 10 and domain length 20, a longest value of 12 gives
			// DomainDataTooBig. A longest value of 8 gives BADDOMAINDATADEF with "ALN(10)" against
			// "ALN(20)".
			if ( largestValue > as.getInt("length") )
			{
				String msgKey = "DomainDataTooBig";
				String column = as.getString("objectname") + "." + as.getString("attributename");
				MXException mxe = new MXApplicationException("configdb", msgKey, new Object[] 
  					 { column, domain } );
				icm = new ICMessage(mxe);
			}
			else 
			{
				String msgKey = "BADDOMAINDATADEF";
				String column = as.getString("objectname") + "." + as.getString("attributename");
				String colDef = as.getString("maxtype") + "(" + as.getInt("length") + ")";
				String domDef = as.getString("dommaxtype") + "(" + as.getInt("domlength") + ")";
				
				MXException mxe = new MXApplicationException("configdb", msgKey, new Object[] 
				  { column, colDef, domain, domDef } );
				icm = new ICMessage(mxe);
			}
			reportProblem( new Report( icm, di, null, vl ) );
		}
		
		
		// Scale is too small for the data type
		String query4 = "select objectname, attributename, a.domainid as domainid, a.maxtype as maxtype, " + 
			"d.maxtype as domaintype, a.length as length, a.scale as scale, d.length as domainlength, " + 
			"d.scale as domainscale from maxattribute a, maxdomain d where a.domainid = d.domainid " +
			"and a.persistent = 1 and a.maxtype = d.maxtype and a.maxtype in ('DECIMAL', 'AMOUNT') " +
			"and a.scale < d.scale " + getTenantClause( "a" );
		// Only DECIMAL and AMOUNT columns of the domain's own maxtype are returned when their
		// scale is below the domain's. Length is selected for the message but not compared.
		AttributeStorageDefinition asd4 = new AttributeStorageDefinition( new String[] 
		    		{ "objectname", "attributename", "domainid", "maxtype", "domaintype" } );
		asd4.addDefinition( "length", AttributeClass.Integer );
		asd4.addDefinition( "scale", AttributeClass.Integer );
		asd4.addDefinition( "domainlength", AttributeClass.Integer );
		asd4.addDefinition( "domainscale", AttributeClass.Integer );
		List<AttributeStorage> list4 = SQLUtility.selectAll( dc, query4, asd4 );
		for (AttributeStorage as : list4)
		{	
			String column = as.getString("objectname") + "." + as.getString("attributename");
			String domain = as.getString("domainid");
			// Renders definitions such as "DECIMAL(10,2)" for the column against "DECIMAL(10,4)"
			// for the domain.
			String colDef = as.getString("maxtype") + "(" + as.getInt("length") + "," + as.getInt("scale") + ")";
			String domDef = as.getString("domaintype") + "(" + as.getInt("domainlength") + "," + as.getInt("domainscale") + ")";
			String msgKey = "BADDOMAINDATADEF";
			MXException mxe = new MXApplicationException("configdb", msgKey, new Object[] 
			  { column, colDef, domain, domDef } );
			ICMessage icm = new ICMessage(mxe);
			reportProblem( new Report(icm, di, null, vl) );
		}
		
		
		// Persistent value list attributes on objects that are not views; the query is built but not run
		String query5 = "select objectname, attributename, a.maxtype, a.domainid as domainid, " +
		"d.domaintype as domaintype from maxattribute a, maxdomain d where " +
		"a.objectname not in (select objectname from maxobject where isview = 1) and " +
		"a.persistent = 1 and a.domainid = d.domainid and " + 
		"d.domaintype in ('ALN', 'NUMERIC', 'SYNONYM') and " + 
		"( " +
		"	(a.maxtype = 'YORN' and d.maxtype = 'UPPER') or " +
		"(a.maxtype = 'ALN' and d.maxtype in ('UPPER', 'LOWER')) or " + 
		"(a.maxtype != 'YORN' and a.maxtype = d.maxtype) " + 
		")";
		}

	@Override
	public MXException getTitle() {
		return new MXApplicationException("configdb", "verifycolval");
	}

	/**
	 * This check is allowed to run only after Merlin.
	 */
	@Override
	public boolean conditionsCheck() throws SQLException {
		// Only runs when di.isPreMerlin() is false.
		return ( !di.isPreMerlin());
	}

	@Override
	public boolean prerequisitesCheck() {
		return true;
	}
}
