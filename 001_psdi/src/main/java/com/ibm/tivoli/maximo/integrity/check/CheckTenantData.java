package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.connection.MTConnection;
import com.ibm.tivoli.maximo.dbmanage.connection.MTContext;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.IntegrityCheck;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;

/**
 * A check of data that each tenant holds for itself: on a multitenant database it runs once per
 * tenant (currentTenant set, on the tenant's connection), else once on the database.
 */
public abstract class CheckTenantData extends IntegrityCheck
{
	/** The tenant being checked; null when the database is not multitenant. */
	protected MTContext currentTenant = null;

	public CheckTenantData(DatabaseInformation di, ReportCollector rc, ValidateLogger vl)
	{
		super(di, rc, vl);
	}

	/**
	 * Checks the data seen through one connection.
	 */
	public abstract void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception;

	protected void check() throws Exception
	{
		// Without multitenancy currentTenant stays null, so both tenant clauses are empty and the
		// whole database is checked once.
		if (!di.isMTEnabled())
		{
			checkPerConnection(di.getConnection(), vl);
			return;
		}
		MTConnection mtc = di.getMTConnection();
		try
		{
			// currentTenant must be set before each call, because getTenantClause reads it to
			// limit the queries to that tenant's rows.
			for (MTContext tenant : mtc.getTenantContexts())
			{
				currentTenant = tenant;
				checkPerConnection(mtc.getContextConnection(tenant), vl);
			}
		}
		finally
		{
			// Cleared even when a check throws, so a later call does not go on filtering by the
			// last tenant.
			currentTenant = null;
		}
	}

	/**
	 * " and tenantid = N" for the current tenant, else "".
	 */
	protected String getTenantClause()
	{
		return currentTenant == null ? "" : " and tenantid = " + currentTenant.getTenantID();
	}

	/**
	 * The tenant clause on the table of the alias, e.g. " and a.tenantid = N".
	 */
	protected String getTenantClause(String alias)
	{
		return currentTenant == null ? "" : " and " + alias + ".tenantid = " + currentTenant.getTenantID();
	}
}
