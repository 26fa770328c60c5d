/*
 * Makes sure each maxattribute row's searchtype matches what its storage, type, name and audit
 * status allow. Four rules are checked in turn. Each builds a where clause and passes it to
 * subCheck, which lists the offending attributes. subCheck then adds a two-step repair: it sets
 * the correct searchtype in maxattributecfg, then flags the affected objects in maxobjectcfg as
 * changed. Search-type literals go through getExternalSearchType, so the SQL compares against the
 * value the database actually stores. The check runs only when rich text is supported, and it uses
 * di.getConnection() throughout.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.IntegrityCheck;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.MultiStepRepair;
import com.ibm.tivoli.maximo.integrity.repair.RepairSQL;

import java.sql.SQLException;
import java.util.List;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class CheckSearchTypes extends IntegrityCheck 
{
	
	public CheckSearchTypes(DatabaseInformation di, ReportCollector reportCollector, ValidateLogger vl) 
	{
		super(di, reportCollector, vl);
	}

	/**
	 * @see com.ibm.tivoli.maximo.integrity.IntegrityCheck#getTitle()
	 */
	public MXException getTitle() 
	{
		return new MXExceptionWithDefault("integrity","CheckSearchTypes", "Checking attributes search type.");
	}
	
	/**
	 * @see com.ibm.tivoli.maximo.integrity.IntegrityCheck#conditionsCheck()
	 */
	public boolean conditionsCheck() throws Exception 
	{
		return di.getUtil().isRichTextSupported(null, null);
	}

	/**
	 * @see com.ibm.tivoli.maximo.integrity.IntegrityCheck#prerequisitesCheck()
	 */
	public boolean prerequisitesCheck() 
	{
		return true;
	}
	
	/**
	 * @see com.ibm.tivoli.maximo.integrity.IntegrityCheck#check()
	 */
	@Override
	public void check() throws Exception {
		// The EXTENDED column is probed once. When it exists, every rule leaves out rows with
		// extended = 1 by requiring extended = 0.
		boolean hasExtended = di.hasTableColumn("MAXATTRIBUTE", "EXTENDED");
		
		StringBuilder whereClause = new StringBuilder(); 
		// nonPersistent or encrypted or BLOB  AND searchType <> 'NONE'  --> set to NONE
		whereClause.append("where ( persistent = 0 or maxtype like 'CRYPTO%' or maxtype = 'BLOB') and ")
		.append("attributename not like '%LONGDESCRIPTION' and attributename != 'LDTEXT' ");
		
		if( hasExtended ) {
			whereClause.append("and  extended = 0 ");
		}
		
		// Rows that already hold the target value are excluded, so a repaired database yields no
		// report on the next run.
		whereClause.append("and searchtype != '").append(getExternalSearchType("NONE")).append("' ");
		
		// Rule one covers non-persistent, CRYPTO-typed or BLOB attributes that are not long
		// descriptions; these must be NONE. For example, a non-persistent attribute with a
		// searchtype of TEXT is listed and repaired to NONE.
		subCheck("searchTypeNONE", whereClause, getExternalSearchType("NONE"));
		
		// nonPersistent or encrypted or BLOB  AND attributeName end with LONGDESCRIPTION OR LDTEXT searchType <> 'TEXT' --> set to TEXT
		whereClause = new StringBuilder();
		// Rule two uses the same storage condition for names ending in LONGDESCRIPTION or equal to
		// LDTEXT, and these must be TEXT instead of NONE.
		whereClause.append("where ( persistent = 0 or maxtype like 'CRYPTO%' or maxtype = 'BLOB') and ")
		.append("(attributename like '%LONGDESCRIPTION' or attributename = 'LDTEXT') ");
		
		if( hasExtended ) {
			whereClause.append("and  extended = 0 ");
		}
		whereClause.append("and searchtype != '" + getExternalSearchType("TEXT") + "' ");
		
		subCheck("searchTypeNONE", whereClause, getExternalSearchType("TEXT"));
		
		// date, time, datetime,  amount, decimal, duration, float, integer, smallint, YORN  AND  persistent and objectname not in audittable   searchType not EXACT and <> 'NONE' --> set to EXACT		
		whereClause = new StringBuilder();
		// Rule three covers persistent date, time, numeric and YORN attributes, which should be
		// EXACT.
		whereClause.append("where maxtype in ('DATE', 'TIME', 'DATETIME', 'AMOUNT', 'DECIMAL', 'DURATION', 'FLOAT', 'INTEGER', 'SMALLINT',  'YORN') and persistent = 1 ");
		
		if( hasExtended ) {
			whereClause.append("and  extended = 0 ");
		}
		
		// Objects whose entity is an audit table are skipped. Both EXACT and NONE count as
		// acceptable here, so only other values get rewritten to EXACT.
		whereClause.append("and objectname not in (select objectname from maxobject o where o.entityname in (select tablename from maxtable where isaudittable = 1)) ")
		.append("and (searchtype != '" + getExternalSearchType("EXACT") + "' and searchtype != '" + getExternalSearchType("NONE") + "') ");

		subCheck("searchTypeEXACT", whereClause, getExternalSearchType("EXACT"));
		
		//Check : attributeName end with LONGDESCRIPTION OR LDTEXT and objectname not in audittable and searchType <> 'TEXT' --> set to TEXT
		
		whereClause = new StringBuilder();
		// Rule four applies to long-description names on non-audit objects whatever their
		// persistence. A non-persistent one can therefore match rule two as well, and both repairs
		// set the same TEXT value.
		whereClause.append("where (attributename like '%LONGDESCRIPTION' or attributename = 'LDTEXT') ")
				.append("and objectname not in (select objectname from maxobject o where o.entityname in (select tablename from maxtable where isaudittable = 1)) ");

		if( hasExtended ) {
			whereClause.append("and  extended = 0 ");
		}
		
		whereClause.append("and searchtype != '").append(getExternalSearchType("TEXT")).append("' ");
		subCheck("searchTypeAuditTEXT", whereClause, getExternalSearchType("TEXT"));
	}
	
	/**
	 * Each subCheck checks for a particular condition and if that 
	 * condition exists, create a message and repair.
	 */
	private void subCheck( String messageKey, StringBuilder whereClause, String correctSearchType ) throws Exception {
		
		// The same whereClause text is reused in this select and in both updates. It must
		// therefore resolve against maxattribute and maxattributecfg alike, and inside the
		// maxobjectcfg subquery.
		String sql = "select objectname, attributename from maxattribute " + whereClause + " order by objectname, attributename";
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[]{"objectname", "attributename"});
		List<AttributeStorage> list = SQLUtility.selectAll(di.getConnection(), sql.toString(), asd);
		
		if( !list.isEmpty() ) {
			// One message is built per rule, with one validate03 entry for each (objectname,
			// attributename) pair found.
			ICMessage icm = new ICMessage(new MXApplicationException("configdb", "searchTypeNONE")) ;
			for( AttributeStorage as : list ) {
				icm.addToList(new MXApplicationException("system", "validate03", new Object[] {as.getString("objectname"), as.getString("attributename")}));
			}
			
			// update 
			MultiStepRepair msr = new MultiStepRepair();
			
			// Setting changed = 'Y' makes the row count as a pending configuration change, the
			// same changed <> 'N' flag the pending-changes check tests for.
			String updAttr = "update maxattributecfg set searchtype = '" + correctSearchType +"', changed = 'Y' " + whereClause ;
			msr.add(new RepairSQL(di.getConnection(), updAttr));
			
			// The object update picks its objects by running the rule again against maxattribute.
			// This is done rather than reusing the listed pairs.
			String updObj = "update maxobjectcfg set changed = 'Y' where objectname in ( select objectname from maxattribute " + whereClause + " ) " ;
			msr.add(new RepairSQL(di.getConnection(), updObj));
			
			reportProblem(new Report(icm, di, msr, vl));
		}
	}
	
	private String getExternalSearchType(String internalSearchType) throws SQLException{
		
		// The comparison is on version strings, so every value that compares at or below "V600"
		// uses the internal value as is.
		boolean preHarrier = di.getMaxUpgVersion().compareTo("V600") <= 0;
		
		if( preHarrier ){
			return internalSearchType;
		}else{
			// For later versions, the value is the default synonym of the internal value in the
			// SEARCHTYPE domain. If there is none, the internal value itself is used.
			String externalSearchType = di.getDefaultSynonym("SEARCHTYPE", internalSearchType);
			if(externalSearchType == null){
				externalSearchType = internalSearchType;
			}
			return externalSearchType;
		}
		
	}
}
