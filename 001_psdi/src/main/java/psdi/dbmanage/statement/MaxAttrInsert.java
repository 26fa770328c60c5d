/*
 * Collects column values for one attribute. execute writes them as a row of MAXATTRIBUTE and, when
 * the database has the table, of MAXATTRIBUTECFG. Each table gets only the columns it has, so one
 * set of values serves both.
 */
package psdi.dbmanage.statement;

import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.dbmanage.connection.DatabaseConnection;
import psdi.mbo.MaxSequence;

/**
 * Inserts one attribute's row into MAXATTRIBUTE and MAXATTRIBUTECFG (unchanged), each with the
 * values of the columns that table has, and a new MAXATTRIBUTEID.
 */
public class MaxAttrInsert
{
	private DatabaseConnection dc;
	/**
	 * Keys are lowercased, so a column added twice in any case keeps the last value; insertion
	 * order becomes the insert's column order.
	 */
	private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public MaxAttrInsert(DatabaseConnection dc)
	{
		this.dc = dc;
	}

	public void addColumnStringValue(String column, String value)
	{
		values.put(column.toLowerCase(), value);
	}

	/**
	 * A value of the column's type; a flag is stored as 1 or 0.
	 */
	public void addColumnValue(String column, Object value)
	{
		// Boolean.TRUE is held as 1 and Boolean.FALSE as 0; any other value, such as Integer 12,
		// is kept as given.
		values.put(column.toLowerCase(), value instanceof Boolean ? Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0) : value);
	}

	public void execute() throws Exception
	{
		insert("MAXATTRIBUTE", false);
		if (dc.getDatabaseInformation().hasTable("MAXATTRIBUTECFG"))
			insert("MAXATTRIBUTECFG", true);
	}

	private void insert(String table, boolean cfg) throws Exception
	{
		LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : values.entrySet())
			if (dc.hasColumn(table, e.getKey()))
				row.put(e.getKey(), e.getValue());
		// The cfg copy is marked CHANGED = N where that column exists.
		if (cfg && dc.hasColumn(table, "CHANGED"))
			row.put("changed", "N");
		// A key is drawn from the MAXATTRIBUTE sequence separately for each table inserted into.
		if (dc.hasColumn(table, "MAXATTRIBUTEID"))
			row.put("maxattributeid", Long.valueOf(MaxSequence.generateKey(dc, "MAXATTRIBUTE", "MAXATTRIBUTEID")));
		StringBuilder sql = new StringBuilder("insert into " + table.toLowerCase() + " (" + String.join(", ", row.keySet()) + ") values (");
		for (int i = 0; i < row.size(); i++)
			sql.append(i == 0 ? "?" : ", ?");
		// Values are bound in the map's order, which matches the column list built from keySet.
		PreparedStatement ps = dc.prepareStatement(sql.append(")").toString());
		try
		{
			int i = 1;
			for (Object v : row.values())
				ps.setObject(i++, v);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}
}
