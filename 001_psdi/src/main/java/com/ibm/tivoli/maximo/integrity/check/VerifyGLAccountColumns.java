package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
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

/**
 * Compares the length of every GL-type attribute with the length of CHARTOFACCOUNTS.GLACCOUNT.
 * Longer columns are reported with no repair. Shorter columns are reported with a MultiStepRepair
 * that sets them to the standard length. The tables that repair updates depend on whether the
 * database is pre-Merlin and on whether the current tenant is a non-master tenant. The standard
 * length is looked up once and cached for the later repair statements.
 */
public class VerifyGLAccountColumns extends CheckTenantData
{
	/**
	 * This text serves as a scalar subquery inside both comparison queries and as the lookup in
	 * getStandardGLLength.
	 */
	private static final String SELECTSTDGLLEN = "select length from maxattribute where objectname = 'CHARTOFACCOUNTS' and attributename = 'GLACCOUNT' ";
	/**
	 * This cache starts as null; getStandardGLLength fills it once and every later call on this
	 * instance reuses it.
	 */
	private Integer standardGLlength = null;
	
	public VerifyGLAccountColumns(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
	{
		super(mdi, ic, vl);
	}

	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
	{
		String tenantClause = "";
		if (di.isMTEnabled())
		{
			// With multitenancy enabled, both GL queries are limited to the current tenant's
			// attribute rows.
			tenantClause = " and tenantid = " + currentTenant.getTenantID(); 
		}
		
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String [] {"objectname", "attributename"});
		// Columns with a length equal to the standard match neither query. For example, with a
		// standard of 20, a length of 25 lands here (GLTOOBIG) and a length of 15 lands in the
		// second query (GLTOOSMALL).
		String query = "select " + asd.getSelectColumns() + " from maxattribute where maxtype = 'GL' and length > (" + SELECTSTDGLLEN + ") " + tenantClause;
		List<AttributeStorage> list = SQLUtility.selectAll(dc, query, asd);
		if (!list.isEmpty())
		{
			ICMessage icm = new ICMessage(new MXSystemException("configdb", "GLTOOBIG"));
			for (AttributeStorage as : list)
			{
				String objName = as.getString("objectname");
				String attrName = as.getString("attributename");
				icm.addToList(objName + " " + attrName);
			}
			// Oversized columns are only reported; no repair is attached.
			reportProblem(new Report(icm, di, null, vl));
		}
		
		AttributeStorageDefinition asd1 = new AttributeStorageDefinition(new String [] {"objectname", "attributename"});
		String query1 = "select " + asd1.getSelectColumns() + " from maxattribute where maxtype = 'GL' and length < (" + SELECTSTDGLLEN + ") " + tenantClause;
		List<AttributeStorage> list1 = SQLUtility.selectAll(dc, query1, asd1);
		if (!list1.isEmpty())
		{
			ICMessage icm = new ICMessage(new MXSystemException("configdb", "GLTOOSMALL"));
			// All statements for every short column are gathered into one repair, two statements
			// per column.
			MultiStepRepair msr = new MultiStepRepair();
			for (AttributeStorage as : list1)
			{
				String tableName = as.getString("objectname");
				String columnName = as.getString("attributename");
				icm.addToList(tableName + " " + columnName);
				if (di.isPreMerlin())
				{
					// The pre-Merlin branch sets the length in maxsyscolscfg with changed = 'D',
					// then marks the table with changed = 'A' in maxtablescfg.
					msr.add(new RepairSQL(dc, "Update maxsyscolscfg Set changed = 'D', length = " + getStandardGLLength(dc)
							+ " Where tbname = '" + tableName + "' And name = '" + columnName + "' "));
					msr.add(new RepairSQL(dc, "update maxtablescfg set changed = 'A' where tbname = '" + tableName + "' "));
				} else if (currentTenant != null && !currentTenant.isMaster())
				{
					// For a non-master tenant, both maxattribute and maxattributecfg are updated
					// directly, and no changed flags are set.
					msr.add(new RepairSQL(dc, "Update maxattribute Set length = " + getStandardGLLength(dc) + " Where objectname = '" 
							+ tableName + "' And attributename = '" + columnName + "' "));
					msr.add(new RepairSQL(dc, "Update maxattributecfg Set length = " + getStandardGLLength(dc) + " Where objectname = '" 
							+ tableName + "' And attributename = '" + columnName + "' "));
				} else 
				{
					// The remaining case updates only maxattributecfg with changed = 'A' and flags
					// the owning object in maxobjectcfg.
					msr.add(new RepairSQL(dc, "Update maxattributecfg Set changed = 'A', length = " + getStandardGLLength(dc)
							+ " Where objectname = '" + tableName + "' And attributename = '" + columnName + "' "));
					msr.add(new RepairSQL(dc, "update maxobjectcfg set changed = 'A' where objectname = '" + tableName + "' "));
				}
			}
			reportProblem(new Report(icm, di, msr, vl));
		}
	}
	
	/**
	 * This method runs the GLACCOUNT length query on first use and returns the cached value
	 * afterwards, so a repair with many columns runs the lookup once.
	 */
	public Integer getStandardGLLength(Connection dc) throws SQLException
	{
		if (standardGLlength == null)
		{
			standardGLlength = SQLUtility.selectFirstInteger(dc, SELECTSTDGLLEN);
		}
		return standardGLlength;
	}

	public MXException getTitle()
	{
		return new MXExceptionWithDefault("configdb", "verifyGLAccountColumns", "The Integrity Checker is verifying the length of columns defined as GL.");
	}

	public boolean conditionsCheck() throws SQLException
	{
		return true;
	}

	public boolean prerequisitesCheck()
	{
		return true;
	}

}
