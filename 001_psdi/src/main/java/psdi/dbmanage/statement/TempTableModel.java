package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;

import psdi.dbmanage.connection.DatabaseConnection;

/**
 * Bulk changes of a table's rows.
 */
public class TempTableModel
{
	/**
	 * Gives every row of the table a new value of the column from the sequence.
	 */
	public static void updateColumnWithSequenceValues(DatabaseConnection dc, String sequence, String column, String table, int numRows)
			throws Exception
	{
		// nextval is read once per row, so every row gets its own value.
		SQLUtility.doSql(dc, "update " + table.toLowerCase() + " set " + column.toLowerCase() + " = " + sequence.toLowerCase() + ".nextval");
	}
}
