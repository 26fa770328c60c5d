/*
 * Builds a query for the scopes at the given level that have no AUTOKEY row, and reads the results
 * into a list. It then computes one starting seed and inserts, for each missing scope, a row with
 * that seed and a newly generated AUTOKEYID. The select is closed before the inserts start, and
 * every inserted row gets the same seed.
 */
package com.ibm.tivoli.maximo.integrity.repair;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.Repair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import psdi.mbo.MaxSequence;

/**
 * Adds the AUTOKEY rows an autokeyed column lacks at the level of its object (SITEORGTYPE): one
 * system row, or one per organization (of an organization or site object, as VerifyAutoKeyColumns asks),
 * company set or item set that has none. Each counts from 1000, or from after the highest number
 * the column holds already, so that new records do not repeat the numbers in use.
 */
public class MissingAutokeyRepair implements Repair
{
	private DatabaseInformation di;
	private String autokeyname;
	private String object;
	private String attribute;
	private String level;

	public MissingAutokeyRepair(DatabaseInformation di, String autokeyname, String object, String attribute, String level)
	{
		this.di = di;
		this.autokeyname = autokeyname;
		this.object = object;
		this.attribute = attribute;
		this.level = level;
	}

	public void doRepair() throws Exception
	{
		Connection con = di.getConnection();
		String missing;
		// Levels are matched by prefix; any value that starts with neither SYSTEM, ORG nor SITE is
		// treated as a set level, where COMPANYSET means company sets and any other value means
		// item sets.
		if (level.startsWith("SYSTEM"))
			missing = "select null as orgid, null as siteid, null as setid from dual where not exists (select 1 from autokey where autokeyname = ? and orgid is null)";
		else if (level.startsWith("ORG") || level.startsWith("SITE"))
			missing = "select orgid, null as siteid, null as setid from organization o where not exists (select 1 from autokey where autokeyname = ? and orgid = o.orgid)";
		else
		{
			String settype = level.equals("COMPANYSET") ? "COMPANY" : "ITEM";
			// Set types are taken from the SETTYPE synonym domain whose internal value is COMPANY
			// or ITEM, so every synonym of that value is included.
			missing = "select null as orgid, null as siteid, setid from sets o where settype in (select value from synonymdomain where domainid = 'SETTYPE' and maxvalue = '"
					+ settype + "') and not exists (select 1 from autokey where autokeyname = ? and setid = o.setid)";
		}
		// Every query form returns orgid, siteid and setid, with nulls for the parts the level
		// lacks, so one definition reads all of them.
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
		PreparedStatement insert = con.prepareStatement("insert into autokey (autokeyname, seed, orgid, siteid, setid, autokeyid) values (?, ?, ?, ?, ?, ?)");
		// The seed is computed once, before the loop, so all missing scopes start from the same
		// number.
		long seed = firstFree(con);
		try
		{
			for (AttributeStorage as : rows)
			{
				insert.setString(1, autokeyname);
				insert.setLong(2, seed);
				insert.setString(3, as.getString("orgid"));
				insert.setString(4, as.getString("siteid"));
				insert.setString(5, as.getString("setid"));
				// A new key is drawn from the AUTOKEY sequence for each row.
				insert.setLong(6, MaxSequence.generateKey(con, "AUTOKEY", "AUTOKEYID"));
				insert.executeUpdate();
			}
		}
		finally
		{
			insert.close();
		}
	}

	/**
	 * 1000, or the number after the highest whole number that the attribute holds in its object's table.
	 */
	private long firstFree(Connection con) throws SQLException
	{
		// For example, if the column holds 1500, "A12" and null, the seed becomes 1501; if it
		// holds no all-digit value, the seed stays 1000.
		long seed = 1000;
		// The column name falls back to the attribute name when MAXATTRIBUTE gives none.
		PreparedStatement ps = con.prepareStatement("select o.entityname, coalesce(a.columnname, a.attributename) from maxobject o, maxattribute a"
				+ " where o.objectname = ? and a.objectname = o.objectname and a.attributename = ?");
		try
		{
			ps.setString(1, object);
			ps.setString(2, attribute);
			ResultSet rs = ps.executeQuery();
			// Falls back to 1000 when the attribute is not found, its object has no entity name,
			// or the database lacks the table or the column.
			if (!rs.next() || rs.getString(1) == null || !di.hasTable(rs.getString(1)) || !di.hasTableColumn(rs.getString(1), rs.getString(2)))
				return seed;
			Statement st = con.createStatement();
			try
			{
				ResultSet used = st.executeQuery("select " + rs.getString(2) + " from " + rs.getString(1));
				while (used.next())
					if (used.getString(1) != null && used.getString(1).matches("\\d{1,18}"))
						seed = Math.max(seed, Long.parseLong(used.getString(1)) + 1);
			}
			finally
			{
				st.close();
			}
		}
		finally
		{
			ps.close();
		}
		return seed;
	}
}
