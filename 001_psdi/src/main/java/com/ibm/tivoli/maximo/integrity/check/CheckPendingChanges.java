package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Level;

import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Detects configuration changes not yet applied to the database and records the result on the
 * DatabaseInformation.
 */
public class CheckPendingChanges extends CheckTenantData
{
	/**
	 * CheckPendingChanges Constructor.
	 * 
	 * @param mdi 
	 * @param ic 
	 * @param vl 
	 */
	public CheckPendingChanges(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl )
	{
		super(mdi,ic,vl);
	}

	/**
	 * Checks to see if there are pending changes and set system accordingly
	 * and report if appropriate.  Real work done here.
	 * 
	 * @param dc
	 * @param vl
	 * @throws Exception
	 */
	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception {
		boolean hasPending = false;
		
		// Older schemas keep pending flags in maxtablescfg, maxsyscolscfg and maxsysindexes; newer
		// ones use the maxobjectcfg family of tables.
		if( di.isPreMerlin() ) {
			hasPending = SQLUtility.exists(dc, "Select 1 From maxtablescfg Where changed <> 'N' ");
			// Each lookup runs only while nothing is found yet, so the first table with a change
			// ends the search.
			if( !hasPending)
				hasPending = SQLUtility.exists(dc, "Select 1 From maxsyscolscfg Where changed <> 'N' ");
			
			if( !hasPending)
				hasPending = SQLUtility.exists(dc, "Select 1 From maxsysindexes Where changed <> 'N' ");
		}
		else
		{		
			String appendClause = "";
			// When multitenancy is on, the later tables are queried only for the current tenant's
			// rows.
			if (di.isMTEnabled())
			{
				appendClause = " and tenantid = " + currentTenant.getTenantID();
			}
			
			hasPending = SQLUtility.exists(dc, "Select 1 From maxobjectcfg Where changed <> 'N'" + appendClause );
			if( !hasPending)
				hasPending = SQLUtility.exists(dc, "Select 1 From maxattributecfg Where changed <> 'N'" + appendClause );
			
			if( !hasPending)				
				hasPending = SQLUtility.exists(dc, "Select 1 From maxviewcolumncfg Where changed <> 'N'" + appendClause );
			
			if( !hasPending)
				hasPending = SQLUtility.exists(dc, "Select 1 From maxsysindexes Where changed <> 'N'" + appendClause );
		} 
		
		if (hasPending)
		{
			ICMessage message = new ICMessage(Level.WARN, "CHANGESPENDING");
			Report report = new Report(message, di, null, vl);
			reportProblem(report);
		}
		
		// Set even when false, so a stale pending flag from an earlier run is cleared.
		di.setPendingChanges(hasPending);		
	}

	/**
	 * Provides conditions check; basically always run this check.
	 * 
	 * @return true
	 * @throws SQLException
	 */
	public boolean conditionsCheck() throws SQLException
	{
		return true;
	}

	/**
	 * Called by the client code of this class to get the title for this
	 * integrity check.
	 * 
	 * @return MXException
	 */
	public MXException getTitle()
	{
		return new MXSystemException("configdb","configchanges");
	}

	/**
	 * Returns true since this check has no prerequisites
	 * 
	 * @return true
	 */
	public boolean prerequisitesCheck()
	{
		return true;
	}

}
