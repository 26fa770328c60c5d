package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import psdi.dbmanage.connection.DatabaseConnection;

/**
 * specify_index: creates an index of a table on the columns of keydef ("COL1,COL2") or of its
 * indexkey parts, and records it in MAXSYSINDEXES and MAXSYSKEYS: uniquerule P for the primary
 * key (whose columns are numbered in MAXATTRIBUTE PRIMARYKEYCOLSEQ), U unique, D otherwise; a key
 * with ascending="false" (or "COL DESC" in keydef) is descending, in MAXSYSKEYS.ORDERING too. A
 * text search index is recorded only (the platform indexes text itself).
 */
public class SpecifyIndexStatement extends ChangeStatement
{
	public SpecifyIndexStatement(Script script, Element fromElement)
	{
		super("specify_index", script, fromElement);
	}

	public void run() throws Exception
	{
		DatabaseConnection dc = getConnection();
		// Table and column names are stored uppercase in MAXSYSINDEXES and MAXSYSKEYS, but the DDL
		// below lowercases them.
		String table = getString("object").toUpperCase();
		List<String> columns = new ArrayList<String>();
		List<String> orders = new ArrayList<String>();
		if (isSet("keydef"))
			for (String k : getString("keydef").split(","))
			{
				// A keydef entry is split on whitespace. Only a second word of DESC (any case)
				// makes it descending. For example, "a, b desc" gives columns A, B with orders
				// ASC, DESC.
				String[] parts = k.trim().split("\\s+");
				columns.add(parts[0].toUpperCase());
				orders.add(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? "DESC" : "ASC");
			}
		// Child key elements follow the keydef columns, so their COLSEQ numbers come after them.
		for (StatementElement key : getChildren())
		{
			columns.add(key.getString("column").toUpperCase());
			orders.add("false".equalsIgnoreCase(key.getString("ascending")) ? "DESC" : "ASC");
		}
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < columns.size(); i++)
			keys.add(columns.get(i) + (orders.get(i).equals("DESC") ? " DESC" : ""));
		String rule = getBoolean("primary") ? "P" : getBoolean("unique") ? "U" : "D";
		// a table has one primary key: a new one (a define_table run again) takes the place of the old
		if (rule.equals("P"))
			for (String old : SQLUtility.listAllStrings(dc, "select name from maxsysindexes where tbname = ? and uniquerule = 'P'", table))
			{
				DropIndexStatement drop = new DropIndexStatement(script, null);
				drop.set("name", old);
				drop.run();
			}
		String name = isSet("name") ? getString("name").toUpperCase() : null;
		if (name == null)
		{
			// Numbering starts after the table's index count and skips taken names. A table with 2
			// indexes tries T_NDX3, then T_NDX4 if that exists.
			int n = SQLUtility.selectFirstInteger(dc, "select count(*) from maxsysindexes where tbname = ?", table).intValue();
			do
				name = table + "_NDX" + (++n);
			while (SQLUtility.selectFirstInteger(dc, "select count(*) from maxsysindexes where name = ?", name).intValue() > 0);
		}
		// A text search index gets its catalog rows only; no index is created.
		if (!getBoolean("textsearch"))
			dc.doSql("create " + (rule.equals("D") ? "" : "unique ") + "index " + name.toLowerCase() + " on " + table.toLowerCase() + " ("
					+ String.join(", ", keys).toLowerCase() + ")");
		PreparedStatement ps = dc.prepareStatement("insert into maxsysindexes (name, tbname, uniquerule, clusterrule, required, textsearch, changed)"
				+ " values (?, ?, ?, ?, ?, ?, 'N')");
		try
		{
			ps.setString(1, name);
			ps.setString(2, table);
			ps.setString(3, rule);
			ps.setInt(4, getBoolean("clustered") ? 1 : 0);
			ps.setInt(5, getBoolean("required") ? 1 : 0);
			ps.setInt(6, getBoolean("textsearch") ? 1 : 0);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
		// Primary key columns are numbered from 1 in key order, in both the attribute table and
		// its configuration copy.
		if (rule.equals("P"))
			for (int i = 0; i < columns.size(); i++)
				for (String t : new String[] { "maxattribute", "maxattributecfg" })
					SQLUtility.doSql(dc, "update " + t + " set primarykeycolseq = ? where objectname = ? and attributename = ?", i + 1, table, columns.get(i));
		ps = dc.prepareStatement("insert into maxsyskeys (ixname, colname, colseq, ordering) values (?, ?, ?, ?)");
		try
		{
			for (int i = 0; i < columns.size(); i++)
			{
				ps.setString(1, name);
				ps.setString(2, columns.get(i));
				ps.setInt(3, i + 1);
				ps.setString(4, orders.get(i));
				ps.executeUpdate();
			}
		}
		finally
		{
			ps.close();
		}
	}
}
