package com.ibm.tivoli.maximo.integrity.repair;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.Repair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import psdi.mbo.MaxSequence;

/**
 * Adds the AUTOKEY rows an autokeyed column lacks at the level of its object (SITEORGTYPE): one
 * system row, or one per organization (of an organization or site object, as VerifyAutoKeyColumns asks),
 * company set or item set that has none.
 */
public class MissingAutokeyRepair implements Repair
{
	private DatabaseInformation di;
	private String autokeyname;
	private String level;

	public MissingAutokeyRepair(DatabaseInformation di, String autokeyname, String object, String attribute, String level)
	{
		this.di = di;
		this.autokeyname = autokeyname;
		this.level = level;
	}

	public void doRepair() throws Exception
	{
		Connection con = di.getConnection();
		String missing;
		if (level.startsWith("SYSTEM"))
			missing = "select null as orgid, null as siteid, null as setid from dual where not exists (select 1 from autokey where autokeyname = ? and orgid is null)";
		else if (level.startsWith("ORG") || level.startsWith("SITE"))
			missing = "select orgid, null as siteid, null as setid from organization o where not exists (select 1 from autokey where autokeyname = ? and orgid = o.orgid)";
		else
		{
			String settype = level.equals("COMPANYSET") ? "COMPANY" : "ITEM";
			missing = "select null as orgid, null as siteid, setid from sets o where settype in (select value from synonymdomain where domainid = 'SETTYPE' and maxvalue = '"
					+ settype + "') and not exists (select 1 from autokey where autokeyname = ? and setid = o.setid)";
		}
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] { "orgid", "siteid", "setid" });
		PreparedStatement select = con.prepareStatement(missing);
		List<AttributeStorage> rows = new java.util.LinkedList<AttributeStorage>();
		try
		{
			select.setString(1, autokeyname);
			java.sql.ResultSet rs = select.executeQuery();
			while (rs.next())
			{
				AttributeStorage as = new AttributeStorage(asd);
				as.loadFromResultSet(rs);
				rows.add(as);
			}
		}
		finally
		{
			select.close();
		}
		PreparedStatement insert = con.prepareStatement("insert into autokey (autokeyname, seed, orgid, siteid, setid, autokeyid) values (?, 1000, ?, ?, ?, ?)");
		try
		{
			for (AttributeStorage as : rows)
			{
				insert.setString(1, autokeyname);
				insert.setString(2, as.getString("orgid"));
				insert.setString(3, as.getString("siteid"));
				insert.setString(4, as.getString("setid"));
				insert.setLong(5, MaxSequence.generateKey(con, "AUTOKEY", "AUTOKEYID"));
				insert.executeUpdate();
			}
		}
		finally
		{
			insert.close();
		}
	}
}
