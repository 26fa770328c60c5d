/*
 * Finds autokey entries that no column references and reports all of them as one problem. On a
 * pre-Merlin database, entries are keyed by table and column name and matched against
 * maxsyscolumns. Otherwise, they are keyed by autokeyname and matched against maxattribute. A
 * repair that deletes the unused entries is attached only in the second case.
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
import com.ibm.tivoli.maximo.integrity.repair.MultiStepRepair;
import com.ibm.tivoli.maximo.integrity.repair.RepairSQL;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import psdi.util.MXException;
import psdi.util.MXSystemException;

public class VerifyAutoKeys extends CheckTenantData
{
	public VerifyAutoKeys(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
	{
		super(mdi, ic, vl);
	}

	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
	{
		// This list stays in use on the pre-Merlin branch; the other branch replaces it with the
		// result of listAllStrings.
		List<String> unusedAutoKeys = new LinkedList<String>();
		
		if (di.isPreMerlin())
		{
			AttributeStorageDefinition asd = new AttributeStorageDefinition(
					new String [] {"tbname", "name"});
			String sql = "Select tbname, name from autokey a Where Not Exists (Select 1 From maxsyscolumns Where tbname=a.tbname and name=a.name)";
			List<AttributeStorage> unused = SQLUtility.selectAll(dc, sql, asd);
			for (AttributeStorage as : unused)
			{
				// Each pre-Merlin entry is identified by a composite "table.column" string, for
				// example "T.C".
				String autoKey = as.getString("tbname") + "." + as.getString("name");
				unusedAutoKeys.add(autoKey);
			}
		} else
		{
			// Distinct gives one name per autokey even when several rows (per organization or per
			// set) share it.
			String sql = "Select distinct autokeyname From autokey Where Not Exists (Select 1 From maxattribute c Where c.autokeyname = autokey.autokeyname)";
			unusedAutoKeys = SQLUtility.listAllStrings(dc, sql);
		}
		
		if (!unusedAutoKeys.isEmpty())
		{
			MXException mxe = new MXSystemException("configdb", "AUTOKEYWOCOLUMN");
			ICMessage icm = new ICMessage(mxe);
			// The whole list is added in one call, unlike the per-item additions in the other
			// checks.
			icm.addToList(unusedAutoKeys);
			Repair r = null;
			// Pre-Merlin results get no repair, because the delete below matches on autokeyname
			// rather than on table and column.
			if (!di.isPreMerlin())
			{
				MultiStepRepair msr = new MultiStepRepair();
				for (String autoKey : unusedAutoKeys)
				{
					// Each delete removes every autokey row with that name, whatever its
					// organization or set.
					RepairSQL rs = new RepairSQL(dc, "Delete From autokey Where autokeyname = '" + autoKey + "'");
					msr.add(rs);
				}
				r = msr;
			}
			reportProblem(new Report(icm, di, r, vl));
		}
	}

	public MXException getTitle()
	{
		return new MXExceptionWithDefault("integrity", "VerifyAutoKeys", "Verifying AutoKey records.");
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
