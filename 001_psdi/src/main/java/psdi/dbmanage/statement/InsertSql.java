package psdi.dbmanage.statement;

import java.util.Map;

import psdi.dbmanage.connection.DatabaseConnection;

/**
 * Builds the text of an insert into a table; values are marks that SQLUtility binds as parameters.
 */
public class InsertSql extends UpdateSql
{
	private String table;

	/**
	 * The connection is not kept.
	 */
	public InsertSql(String table, DatabaseConnection dc)
	{
		this.table = table;
	}

	/**
	 * The same values, into another table.
	 */
	public void changeTable(String table)
	{
		this.table = table;
	}

	public String generateInsertSql()
	{
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		// Each value is already a mark or SQL text from UpdateSql, so it is written as it stands.
		for (Map.Entry<String, String> e : values.entrySet())
		{
			cols.append(cols.length() == 0 ? "" : ", ").append(e.getKey());
			vals.append(vals.length() == 0 ? "" : ", ").append(e.getValue());
		}
		return "insert into " + table.toLowerCase() + " (" + cols + ") values (" + vals + ")";
	}
}
