/*
 * Checks that every attribute with an autokey name has the autokey rows its object's level needs,
 * and reports each attribute that falls short together with a MissingAutokeyRepair. The level
 * comes from the SITEORGTYPE synonym maxvalue of the owning object, and there are four passes.
 * SYSTEM objects need one row with a null orgid, ORG and SITE objects need a row per organization,
 * COMPANYSET objects need a row per company-type set, and ITEMSET objects need a row per item-type
 * set. The first pass finds the missing rows in its query alone; the other three select candidates
 * and then run a per-attribute existence query. The check runs only when di.isPreMerlin() is
 * false.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Repair;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.MissingAutokeyRepair;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.StringUtility;

public class VerifyAutoKeyColumns extends CheckTenantData
{
	public VerifyAutoKeyColumns(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
	{
		super(mdi, ic, vl);
	}

	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
	{
		String query, check;
		List<AttributeStorage> list;
		
		AttributeStorageDefinition asd = new AttributeStorageDefinition(
				new String [] {"autokeyname", "objectname", "attributename", "maxvalue"});
		// The not-exists subquery is part of this query, so every row returned is already missing
		// its system-level autokey and is reported directly.
		query = "select autokeyname, a.objectname as objectname, attributename, s.maxvalue as maxvalue from maxattribute a, maxobject o, synonymdomain s where a.objectname = o.objectname and autokeyname is not null  and s.domainid = 'SITEORGTYPE' and s.value = o.siteorgtype and s.maxvalue like 'SYSTEM%' and not exists (select 1 from autokey where autokeyname = a.autokeyname and orgid is null)";
		list = SQLUtility.selectAll(dc, query, asd);
		for (AttributeStorage as : list)
		{
			reportMissingAutokey(as);
		}
		
		AttributeStorageDefinition asd1 = new AttributeStorageDefinition(
				new String [] {"autokeyname", "objectname", "attributename", "maxvalue"});
		// This query only selects org- and site-level candidates; whether a row is missing is
		// decided per attribute in the loop below.
		query = "select autokeyname, a.objectname as objectname, attributename, s.maxvalue as maxvalue from maxattribute a, maxobject o, synonymdomain s where a.objectname = o.objectname and autokeyname is not null  and s.domainid = 'SITEORGTYPE' " +
			"and s.value = o.siteorgtype and (s.maxvalue like 'ORG%' or s.maxvalue like 'SITE%')";
		list = SQLUtility.selectAll(dc, query, asd1);
		
		for (AttributeStorage as : list)
		{
			// The autokey name replaces the <autokeyname> placeholder. The check returns a row if
			// any organization lacks that autokey. For example, with organizations A and B and a
			// row only for A, exists is true and the attribute is reported once, not once per
			// missing organization.
			check = StringUtility.replaceAll("select 1 from organization o where not exists (select 1 from autokey where autokeyname = '<autokeyname>' and orgid = o.orgid)", new Object [] {"<autokeyname>", as.getString("autokeyname")});
			if (SQLUtility.exists(dc, check))
			{
				reportMissingAutokey(as);
			}
		}
		
		AttributeStorageDefinition asd2 = new AttributeStorageDefinition(
				new String [] {"autokeyname", "objectname", "attributename", "maxvalue"});
		query = "select autokeyname, a.objectname as objectname, attributename, s.maxvalue as maxvalue from maxattribute a, maxobject o, synonymdomain s where a.objectname = o.objectname and autokeyname is not null  and s.domainid = 'SITEORGTYPE' " +
			"and s.value = o.siteorgtype and s.maxvalue = 'COMPANYSET' ";
		list = SQLUtility.selectAll(dc, query, asd2);
		
		for (AttributeStorage as : list)
		{
			// This works like the organization test but runs over sets whose settype maps to the
			// COMPANY maxvalue in the SETTYPE domain, matched on setid.
			check = StringUtility.replaceAll("select 1 from sets o where settype in (select value from synonymdomain where domainid='SETTYPE' and maxvalue = 'COMPANY')  "+ 
					"and not exists (select 1 from autokey where autokeyname = '<autokeyname>' and setid = o.setid)", 
					new Object [] {"<autokeyname>", as.getString("autokeyname")});
			if (SQLUtility.exists(dc, check))
			{
				reportMissingAutokey(as);
			}
		}
		
		AttributeStorageDefinition asd3 = new AttributeStorageDefinition(
				new String [] {"autokeyname", "objectname", "attributename", "maxvalue"});
		query = "select autokeyname, a.objectname as objectname, attributename, s.maxvalue as maxvalue from maxattribute a, maxobject o, synonymdomain s where a.objectname = o.objectname and autokeyname is not null  and s.domainid = 'SITEORGTYPE' " +
			"and s.value = o.siteorgtype and s.maxvalue = 'ITEMSET' ";
		list = SQLUtility.selectAll(dc, query, asd3);
		
		for (AttributeStorage as : list)
		{
			// This is the same test for ITEM-type sets, so an item-set autokey must exist for
			// every such setid.
			check = StringUtility.replaceAll("select 1 from sets o where settype in (select value from synonymdomain where domainid='SETTYPE' and maxvalue = 'ITEM')  "+
					"and not exists (select 1 from autokey where autokeyname = '<autokeyname>' and setid = o.setid)",
					new Object [] {"<autokeyname>", as.getString("autokeyname")});
			if (SQLUtility.exists(dc, check))
			{
				reportMissingAutokey(as);
			}
		}
	}

	/**
	 * The SITEORGTYPE maxvalue is passed to the repair so that it receives the level under which
	 * the row was found missing. Each call produces its own separate report.
	 */
	private void reportMissingAutokey(AttributeStorage as) throws Exception
	{
		String object = as.getString("objectname");
		String attr = as.getString("attributename");
		String autokeyname = as.getString("autokeyname");
		MXException mxe = new MXApplicationException("configdb", "COLUMNWOAUTOKEY", new Object [] { object, attr, autokeyname });
		ICMessage icm = new ICMessage(mxe);
		Repair repair = new MissingAutokeyRepair(di, autokeyname, object, attr, as.getString("maxvalue"));
		reportProblem(new Report(icm, di, repair, vl));  
	}

	public MXException getTitle()
	{
		return new MXApplicationException("configdb", "verifyautokey");
	}

	public boolean conditionsCheck() throws SQLException
	{
		return !di.isPreMerlin();
	}

	public boolean prerequisitesCheck()
	{
		return true;
	}
}
