/*
 * Runs once for each connection that CheckTenantData passes in, and finds the objects whose
 * attribute numbers are not exactly 1..n. They are reported as one error, together with a repair
 * that renumbers every such object's attributes in both MAXATTRIBUTE and MAXATTRIBUTECFG. The
 * tenant clause limits every query and update to the current tenant.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.MultiStepRepair;
import com.ibm.tivoli.maximo.integrity.repair.RepairSQL;

import java.sql.Connection;
import java.util.List;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The attributes of each object must be numbered 1..n (MAXATTRIBUTE.ATTRIBUTENO) without gaps or
 * repeats; the repair numbers them again in their present order.
 */
public class VerifyAttributeNumbers extends CheckTenantData
{
	public VerifyAttributeNumbers(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
	{
		super(mdi, ic, vl);
	}

	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
	{
		String tenant = getTenantClause();
		// The condition "where 1 = 1" lets the tenant clause, which starts with "and", be
		// appended. A null number makes count(attributeno) fall below count(*), a repeated number
		// lowers the distinct count, and for n rows the maximum must be n and the minimum 1. For
		// example, the numbers 1, 2, 4 fail because max 4 <> count 3.
		List<String> bad = SQLUtility.listAllStrings(dc, "select objectname from maxattribute where 1 = 1" + tenant
				+ " group by objectname having count(attributeno) < count(*) or count(distinct attributeno) < count(*)"
				+ " or max(attributeno) <> count(*) or min(attributeno) <> 1 order by objectname");
		if (bad.isEmpty())
			return;
		ICMessage icm = new ICMessage(Level.ERROR, new MXApplicationException("configdb", "BADATTRNUMBERS"));
		icm.addToList(bad);
		MultiStepRepair msr = new MultiStepRepair();
		for (String object : bad)
		{
			// Ordering by attributeno and then attributename keeps the present order and breaks
			// ties between repeated numbers by name.
			List<String> attrs = SQLUtility.listAllStrings(dc, "select attributename from maxattribute where objectname = ?" + tenant
					+ " order by attributeno, attributename", object);
			int no = 1;
			for (String attr : attrs)
			{
				msr.add(new RepairSQL(dc, "update maxattribute set attributeno = ? where objectname = ? and attributename = ?" + tenant, no, object, attr));
				// The counter is advanced only after the second statement, so both tables give an
				// attribute the same number.
				msr.add(new RepairSQL(dc, "update maxattributecfg set attributeno = ? where objectname = ? and attributename = ?" + tenant, no++, object, attr));
			}
		}
		reportProblem(new Report(icm, di, msr, vl));
	}

	public MXException getTitle()
	{
		return new MXApplicationException("configdb", "verifyattrnumbers");
	}

	public boolean conditionsCheck() throws Exception
	{
		return !di.isPreMerlin();
	}

	public boolean prerequisitesCheck()
	{
		return true;
	}
}
