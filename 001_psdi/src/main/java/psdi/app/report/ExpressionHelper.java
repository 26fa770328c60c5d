package psdi.app.report;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import psdi.mbo.MboSetInfo;
import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The type of a report calculation: what the database makes of its SQL expression over the
 * object's table, and whether that fits the data type the user chose for the column.
 */
public class ExpressionHelper
{
	/**
	 * The java.sql.Types code of the expression, selected from the object's table with no row.
	 */
	public static int getExpressionDataType(String sqlExpr, String objectName) throws MXException, RemoteException, SQLException
	{
		// The object name is upper-cased, so a name in any case finds the object.
		MboSetInfo info = MXServer.getMXServer().getMboSetInfo(objectName.toUpperCase());
		DBManager db = MXServer.getMXServer().getDBManager();
		ConnectionKey key = db.getSystemConnectionKey();
		Connection con = db.getConnection(key);
		try
		{
			Statement s = con.createStatement();
			try
			{
				// The object's name is the table's alias, so the expression can qualify columns
				// with it; "where 1=0" returns no rows and only describes the result column.
				ResultSet rs = s.executeQuery("select " + sqlExpr + " from " + info.getEntityName() + " "
						+ objectName.toUpperCase() + " where 1=0");
				return rs.getMetaData().getColumnType(1);
			}
			finally
			{
				// The statement is closed before the connection goes back, even when the query
				// fails.
				s.close();
			}
		}
		finally
		{
			// The system connection is freed even when the query or the metadata call throws.
			db.freeConnection(key);
		}
	}

	/**
	 * Whether a result of the SQL type can be shown as the data type chosen (a number type takes
	 * any number, a text type anything, a date type a date or time).
	 */
	public static boolean isCompatibleDataType(String dataType, int sqlType)
	{
		// Text takes any result type; an unknown chosen data type fits nothing.
		if (isText(dataType))
			return true;
		if (isNumber(dataType))
			return isNumber(sqlType);
		// A date type takes a date, a time or either kind of timestamp, but never a number or
		// text.
		if (isDate(dataType))
			return sqlType == Types.DATE || sqlType == Types.TIMESTAMP || sqlType == Types.TIME
					|| sqlType == Types.TIMESTAMP_WITH_TIMEZONE;
		return false;
	}

	/**
	 * False where a whole-number type is chosen for a result with decimals.
	 */
	public static boolean isCompatiblePrecision(String dataType, int sqlType)
	{
		boolean whole = "INTEGER".equalsIgnoreCase(dataType) || "SMALLINT".equalsIgnoreCase(dataType)
				|| "BIGINT".equalsIgnoreCase(dataType);
		// NUMERIC and DECIMAL count as having decimals whatever their scale, so INTEGER over a
		// NUMERIC result is rejected.
		boolean fraction = sqlType == Types.DECIMAL || sqlType == Types.NUMERIC || sqlType == Types.DOUBLE
				|| sqlType == Types.FLOAT || sqlType == Types.REAL;
		return !(whole && fraction);
	}

	private static boolean isText(String dataType)
	{
		// Names are compared ignoring case, so "aln" and "ALN" are both text.
		return "ALN".equalsIgnoreCase(dataType) || "UPPER".equalsIgnoreCase(dataType) || "LOWER".equalsIgnoreCase(dataType);
	}

	private static boolean isNumber(String dataType)
	{
		return "INTEGER".equalsIgnoreCase(dataType) || "SMALLINT".equalsIgnoreCase(dataType)
				|| "BIGINT".equalsIgnoreCase(dataType) || "DECIMAL".equalsIgnoreCase(dataType)
				|| "FLOAT".equalsIgnoreCase(dataType) || "AMOUNT".equalsIgnoreCase(dataType)
				|| "DURATION".equalsIgnoreCase(dataType);
	}

	private static boolean isDate(String dataType)
	{
		return "DATE".equalsIgnoreCase(dataType) || "DATETIME".equalsIgnoreCase(dataType) || "TIME".equalsIgnoreCase(dataType);
	}

	private static boolean isNumber(int sqlType)
	{
		// TINYINT counts as a number result, though no chosen data type names it.
		switch (sqlType)
		{
			case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT: case Types.DECIMAL:
			case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
				return true;
			default:
				return false;
		}
	}
}
