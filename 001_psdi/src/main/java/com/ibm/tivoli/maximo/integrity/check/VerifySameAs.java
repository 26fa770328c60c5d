/*
 * Runs four checks against maxattribute on one connection and files one Report through
 * reportProblem for each kind of problem that has rows. The four kinds are same-as targets that do
 * not exist, same-as chains, mismatched maxtype/length/scale, and mismatched mustbe. Every
 * offending row adds one entry to that kind's ICMessage list, and a query returning no rows
 * reports nothing. The chain and type checks also build MultiStepRepair steps. Those steps write
 * to maxsyscolscfg/maxtablescfg when di.isPreMerlin() is true, and to maxattributecfg/maxobjectcfg
 * otherwise.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.MultiStepRepair;
import com.ibm.tivoli.maximo.integrity.repair.RepairSQL;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.StringUtility;

/** This CheckTenantData finds inconsistent or different same-as columns.
 */
public class VerifySameAs extends CheckTenantData
{
	/** Constructor - pass to super */
	public VerifySameAs(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
	{
		super(mdi, ic, vl);
	}


	/** Check the same-as columns. */
	@Override
	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
	{
		// Get tenant portion of query
		String tenantClause = "";
		// Only when multitenancy is enabled is the tenant id concatenated into the SQL, limiting
		// the rows to currentTenant; otherwise the clause stays empty and is appended as nothing.
		if (di.isMTEnabled())
			tenantClause = " and tenantid = " + currentTenant.getTenantID();

		// Same as's that are missing targets
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] 
    		{"objectname", "attributename", "sameasobject", "sameasattribute" });		
		// The anti-join lists every attribute whose same-as object/attribute pair has no
		// maxattribute row, e.g. ASSET.X same as FOO.BAR with no FOO.BAR row is listed as
		// "ASSET.X".
		String query = new StringBuilder()
			.append("select ").append(asd.getSelectColumns()).append(" from maxattribute a")
			.append("\twhere sameasobject is not null and sameasattribute is not null")
			.append("\tand not exists (select 1 from maxattribute b where b.objectname = a.sameasobject and b.attributename = a.sameasattribute)")
			.append(tenantClause)
			.toString();
		List<AttributeStorage> list = SQLUtility.selectAll( dc, query, asd );
		if (!list.isEmpty())
		{
			// All missing targets share one message, so the whole list goes out in a single
			// Report; the null repair means it is only reported.
			ICMessage icm = new ICMessage( new MXSystemException("configdb", "MISSINGSAMEAS"));		
			for (AttributeStorage as : list)
			{
				String objName = as.getString("objectname");
				String attrName = as.getString("attributename");
				icm.addToList(objName + "." + attrName);
			}
			reportProblem( new Report( icm, di, null, vl ) );
		}


		// Same as's that are themselves the target of other same-as's
		AttributeStorageDefinition asd1 = new AttributeStorageDefinition(new String[] 
    		{"objectname", "attributename", "sameasobject", "sameasattribute" });		
		// Returns the middle link B of any chain A same as B, B same as C. Here the tenant clause
		// sits inside the exists subquery, before its closing parenthesis.
		String query1 = new StringBuilder()
			.append("select ").append(asd1.getSelectColumns()).append(" from maxattribute a")
			.append("\twhere sameasobject is not null and sameasattribute is not null")
			.append("\tand exists (select 1 from maxattribute b where a.objectname = b.sameasobject and a.attributename = b.sameasattribute")
			.append( tenantClause )
			.append(")")
			.toString();		
		List<AttributeStorage> list1 = SQLUtility.selectAll( dc, query1, asd1 );
		if (!list1.isEmpty())
		{
			ICMessage icm1 = new ICMessage( new MXSystemException("configdb", "ROOTANDSAMEAS"));
			MultiStepRepair msr = new MultiStepRepair();
			for (AttributeStorage as : list1)
			{
				String tableName = as.getString("objectname");
				String columnName = as.getString("attributename");
				icm1.addToList( tableName + " " + columnName );
				
				// Repoint the same-as's to the root target
				String rootTable = as.getString("sameasobject");
				String rootColumn = as.getString("sameasattribute");
				// Pre-Merlin databases are repaired through
				// maxsyscolscfg/maxsyscolumns/maxtablescfg, keyed by tbname and colname; later
				// ones use the maxattributecfg/maxattribute/maxobjectcfg equivalents.
				if (di.isPreMerlin())
				{
					String upd1 = "Update maxsyscolscfg Set changed = 'Y', sameastable = '" + rootTable +
							"', sameascolumn = '" + rootColumn +
							"' Where sameastable = '" + tableName + "' And sameascolumn = '" + columnName + "'";
					msr.add( new RepairSQL(dc, upd1) );
					// Flags with changed='A' each table owning a column whose same-as is the
					// middle link, so those tables are picked up as altered.
					String upd2 = "Update maxtablescfg Set changed='A' Where tbname in (Select tbname From maxsyscolumns ";
					upd2 += "Where sameastable = '" + tableName + "' And sameascolumn = '"+ columnName + "')";
					msr.add( new RepairSQL(dc, upd2) );
				}
				else 
				{
			    	String upd1 = "Update maxattributecfg Set changed = 'Y', sameasobject = '" + rootTable+
			    		"', sameasattribute = '" + rootColumn +
			    		"' Where sameasobject = '" + tableName + "' And sameasattribute = '" + columnName + "' ";
			    	msr.add( new RepairSQL(dc, upd1) );
			    	String upd2 = "Update maxobjectcfg Set changed='A' Where objectname in (Select objectname From maxattribute ";
			    	upd2 += "Where sameasobject = '" + tableName + "' And sameasattribute = '"+ columnName + "')";
			    	msr.add( new RepairSQL(dc, upd2) );
				}
			}
			// The repair steps for every row found are attached to one Report, together with the
			// single message that lists them.
			reportProblem( new Report( icm1, di, msr, vl ) );
		}
		

		// Same as's with mis-matched data type
		String query2 = 
			"select a.objectname as c_objectname, a.attributename as c_attributename, a.maxtype as c_maxtype, " +
			"a.length as c_length, a.scale as c_scale, " +
			"b.objectname as s_objectname, b.attributename as s_attributename, b.maxtype as s_maxtype, " +
			"b.length as s_length, b.scale as s_scale " +
			"from maxattribute a, maxattribute b " +
			"where a.sameasobject = b.objectname and a.sameasattribute = b.attributename " +
			"and (a.maxtype != b.maxtype or a.length != b.length or a.scale != b.scale)";
		// Self-join pairing each column a (c_ prefix) with its same-as target b (s_ prefix) where
		// maxtype, length or scale differ. The names and storage arrays are parallel, so position
		// 3 is length as Integer, and so on.
		String[] names = new String[] { "c_objectname", "c_attributename", "c_maxtype", "c_length", "c_scale", 
				"s_objectname", "s_attributename", "s_maxtype", "s_length", "s_scale" };
		AttributeClass[] storage = new AttributeClass[] { AttributeClass.String, AttributeClass.String, AttributeClass.String, AttributeClass.Integer, AttributeClass.Integer, 
				AttributeClass.String, AttributeClass.String, AttributeClass.String, AttributeClass.Integer, AttributeClass.Integer };
		AttributeStorageDefinition asd2 = new AttributeStorageDefinition( names, storage );	
		List<AttributeStorage> list2 = SQLUtility.selectAll( dc, query2, asd2 );
		if (!list2.isEmpty())
		{
			ICMessage icm2 = new ICMessage( new MXSystemException("configdb", "MISMATCHSAMEAS"));
			MultiStepRepair msr = new MultiStepRepair();
			for (AttributeStorage as : list2)
			{
				String line = as.getString("c_objectname") + "." + as.getString("c_attributename") + " same as " + 
						as.getString("s_objectname") + "." + as.getString("s_attributename");
				icm2.addToList(line);

				if (di.isPreMerlin())
				{
					// The repair copies the target's maxtype, length and scale onto the column's
					// cfg row. For example, ASSET.DESC ALN(50) same as ITEM.DESC ALN(100) with
					// scale 0 yields "maxtype = 'ALN', length = 100, scale = 0 where tbname =
					// 'ASSET' and colname = 'DESC'".
					String upd = "update maxsyscolscfg set changed = 'Y', maxtype = '<maxtype>', length = <length>, scale = <scale> where tbname = '<table>' and colname = '<attr>' ";
					String updBase = StringUtility.replaceAll(upd, new Object[] { 
							"<target>", "maxattribute",
							"<maxtype>", as.getString("s_maxtype"),
							"<length>", as.getInt("s_length"),
							"<scale>", as.getInt("s_scale"),
							"<table>", as.getString("c_objectname"),
							"<attr>", as.getString("c_attributename")
					});
					msr.add( new RepairSQL(dc, updBase) );
					// Only the column's own table is flagged changed='A', since only that table's
					// column definition was altered.
					String upd2 = "Update maxtablescfg Set changed='A' where tbname = '" + as.getString("c_objectname") + "' ";
					msr.add( new RepairSQL( dc, upd2 ) );
				}
				else
				{
					String upd = "update maxattributecfg set changed = 'Y', maxtype = '<maxtype>', length = <length>, scale = <scale> where objectname = '<table>' and attributename = '<attr>' ";
					String updBase = StringUtility.replaceAll(upd, new Object[] { 
							"<target>", "maxattribute",
							"<maxtype>", as.getString("s_maxtype"),
							"<length>", as.getInt("s_length"),
							"<scale>", as.getInt("s_scale"),
							"<table>", as.getString("c_objectname"),
							"<attr>", as.getString("c_attributename")
					});
					msr.add( new RepairSQL(dc, updBase) );
					String upd2 = "Update maxobjectcfg Set changed='A' where objectname = '" + as.getString("c_objectname") + "' ";
					msr.add( new RepairSQL( dc, upd2 ) );
				}
			}
			// One report carries every mismatched line plus the paired column update and table
			// flag for each row.
			reportProblem( new Report( icm2, di, msr, vl ) );
		}
				
				
		// Same as's with mis-matched must be
		String query3 =
			"select a.objectname as c_objectname, a.attributename as c_attributename, a.mustbe as c_mustbe, " +
			"b.objectname as s_objectname, b.attributename as s_attributename, b.mustbe as s_mustbe " +
			"from maxattribute a, maxattribute b " +
			"where a.sameasobject = b.objectname and a.sameasattribute = b.attributename " +
			"and (a.mustbe != b.mustbe)";
		// mustbe is read as Boolean, so it can be printed below as 1 or 0.
		String[] names1 = new String[] { "c_objectname", "c_attributename", "c_mustbe", 
				"s_objectname", "s_attributename", "s_mustbe" };
		AttributeClass[] storage1 = new AttributeClass[] { AttributeClass.String, AttributeClass.String, AttributeClass.Boolean, 
				AttributeClass.String, AttributeClass.String, AttributeClass.Boolean };
		AttributeStorageDefinition asd3 = new AttributeStorageDefinition( names1, storage1 );	
		List<AttributeStorage> list3 = SQLUtility.selectAll( dc, query3, asd3 );
		if (!list3.isEmpty())
		{
			ICMessage icm3 = new ICMessage( new MXSystemException("configdb", "MISMATCHMUSTBE") );
			for (AttributeStorage as : list3)
			{
				// A row renders as, for example, "ASSET.X Must-Be = 1 same as ITEM.Y Must-Be = 0".
				String line = as.getString("c_objectname") + "." + as.getString("c_attributename") +
					" Must-Be = " + ( as.getBoolean("c_mustbe") ? "1" : "0" ) + " same as " + 
					as.getString("s_objectname") + "." + as.getString("s_attributename") + 
					" Must-Be = " + ( as.getBoolean("s_mustbe") ? "1" : "0" );
				icm3.addToList( line );
			}
			// Mustbe mismatches are reported with a null repair, so no update is built for them.
			reportProblem( new Report( icm3, di, null, vl ) );
		}
	}

	@Override
	public MXException getTitle() {
        return new MXSystemException("configdb", "verifysameas");
	}

	/**
	 * No condition limits this check, so it runs for pre-Merlin and later databases alike.
	 */
	@Override
	public boolean conditionsCheck() throws SQLException {
		return true;
	}

	@Override
	public boolean prerequisitesCheck() {
		return true;
	}
}
