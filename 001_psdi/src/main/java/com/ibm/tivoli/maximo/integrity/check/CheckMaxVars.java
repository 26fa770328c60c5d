/*
 * Finds problems in the maxvars table and reports them as errors. First it looks for variables
 * that have no maxvartype row. Then it looks for rows whose orgid or siteid conflicts with the
 * variable's type: SYSTEM and SYSTNT variables must have neither key, ORG variables no siteid, and
 * SITE variables no orgid. The missing-type report has no repair. Each key conflict comes with a
 * SQL update that clears the offending column. Both steps run on the same connection, and both are
 * scoped by the inherited currentTenant.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Repair;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.RepairSQL;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Level;

import psdi.util.MXException;
import psdi.util.MXSystemException;

public class CheckMaxVars extends CheckTenantData
{
	/**
	 * Constructor called with the integrity check information.
	 * 
	 * @param mdi 
	 * @param ic 
	 * @param vl 
	 */
	public CheckMaxVars(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl )
	{
		super(mdi,ic,vl);
	}
	
	/**
	 * The missing-type check runs before the key check, and both use dc, so each tenant's
	 * connection gets both checks.
	 */
	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception {
		missingMaxVarType(dc);
		checkMaxVarTypes(dc);
	}
	// looks for maxvars that do not have rows in the maxvartype table
	private void missingMaxVarType(Connection dc) throws Exception {
		StringBuilder query = new StringBuilder();
		query.append("Select Distinct varname From maxvars ");
		// The NOT EXISTS subquery is correlated on varname, and Distinct collapses the several
		// maxvars rows a variable can have (one per org or site) into one name.
		query.append("Where Not Exists (Select 1 From maxvartype Where varname = maxvars.varname)");
		
		if (currentTenant != null)
		{
			// The subquery's parenthesis is already closed, so this filter limits the outer
			// maxvars rows to the current tenant, not the maxvartype lookup.
			query.append(" and tenantid = ").append(currentTenant.getTenantID());
		}
		
		List<String> missingVarType = SQLUtility.listAllStrings(dc, query.toString() );
		
		// All missing names go into one message, and the report carries a null repair because no
		// type can be derived for them.
		if (!missingVarType.isEmpty() ) {
			// tell the user
			ICMessage icm = new ICMessage( Level.ERROR, new MXSystemException("system","badVarType"));
		
			for( String varName : missingVarType ) {
				icm.addToList(varName);
			}
		
			reportProblem(new Report(icm,di,null,vl));
		}
	}
	
	private void checkMaxVarTypes(Connection dc) throws Exception {
		// A row is returned only when its keys break its type's rule. For example, a SYSTEM
		// variable with orgid set matches, while an ORG variable with orgid set and siteid null
		// does not. There is no Distinct here, so a name repeats once per offending row, and the
		// order by keeps each list alphabetical.
		String query = "select vt.varname as varname, vt.vartype as vartype from maxvars v, maxvartype vt \n" +
		"\twhere v.varname = vt.varname and \n" +
		"\t(\n" +
		"\t\t(vt.vartype in ('SYSTEM','SYSTNT') and (siteid is not null or orgid is not null))\n" +
		"\t\tor\n" +
		"\t\t(vt.vartype = 'ORG' and (siteid is not null) )\n" +
		"\t\tor\n" +
		"\t\t(vt.vartype = 'SITE' and (orgid is not null) )\n" +
		"\t)\n" +
		"order by vt.varname";
		
		AttributeStorageDefinition asd = new AttributeStorageDefinition( new String[] { "varname", "vartype" } );
		
		List<AttributeStorage> invMaxVars = SQLUtility.selectAll(dc, query, asd );
		// Each message is created only on its first hit, so a category with no offenders produces
		// no report and no repair.
		ICMessage systemVars = null;
		ICMessage orgVars = null;
		ICMessage siteVars = null;
		
		for(AttributeStorage as: invMaxVars ) {
			String varName = as.getString("varname");
			String varType = as.getString("vartype");
			
			// SYSTEM and SYSTNT share one message and one repair, because their rule is the same.
			if( varType.equals("SYSTEM") || varType.equals("SYSTNT") ) {
				if( systemVars == null ) {
					MXException mxe = new MXSystemException("system","maxvarKeySystem");
					systemVars = new ICMessage( Level.ERROR, mxe );
				}
				systemVars.addToList(varName );
			} else if( varType.equals("ORG") ) {
				if( orgVars == null ) {
					MXException mxe = new MXSystemException("system","maxvarKeyOrg");
					orgVars = new ICMessage( Level.ERROR, mxe );
				}
				orgVars.addToList(varName );
			} else if( varType.equals("SITE") ) {
				if( siteVars == null ) {
					MXException mxe = new MXSystemException("system","maxvarKeySite");
					siteVars = new ICMessage( Level.ERROR, mxe );
				}
				siteVars.addToList(varName );
			}
		}
		
		// When multitenancy is on, this filter goes after each repair subquery's closing
		// parenthesis, so it restricts which maxvars rows are updated.
		String appendClause = "";
		if (di.isMTEnabled())
		{
			appendClause = " and tenantid = " + currentTenant.getTenantID(); 
		}
		
		if( systemVars != null ) {
			// The update touches every maxvars row of these types, not just the listed ones. Rows
			// that are already correct are set to the nulls they hold.
			Repair repair = new RepairSQL(dc,
				"update maxvars set orgid=null,siteid=null where varname in "+
				"(select varname from maxvartype where vartype in ('SYSTEM', 'SYSTNT')) " + appendClause);
			
			reportProblem(new Report(systemVars,di,repair,vl));
		}
		
		if( orgVars != null ) {
			Repair repair = new RepairSQL(dc,
				"update maxvars set siteid=null where varname in "+
				"(select varname from maxvartype where vartype = 'ORG') " + appendClause);
			
			reportProblem(new Report(orgVars,di,repair,vl));
		}
		
		if( siteVars != null ) {
			Repair repair = new RepairSQL(dc,
				"update maxvars set orgid=null where varname in "+
				"(select varname from maxvartype where vartype = 'SITE') " + appendClause);
			
			reportProblem(new Report(siteVars,di,repair,vl));
		}
	}
	
	/**
	 * This check is always eligible to run and has no prerequisite checks.
	 */
	public boolean conditionsCheck() throws SQLException
	{
		return true;
	}

	public MXException getTitle()
	{
		return new MXExceptionWithDefault("configdb","checkMaxVars","Checking MaxVars...");
	}

	public boolean prerequisitesCheck()
	{
		return true;
	}

}
