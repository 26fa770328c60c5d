package psdi.dbmanage;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.MaximoMessage;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Helpers of the database change tools.
 */
public class Utility
{
	/**
	 * Runs the statements on the MAXVARS markers of a script run and commits them.
	 */
	public static void updateScriptMaxVar(Connection con, String[] statements) throws SQLException
	{
		for (String sql : statements)
			SQLUtility.doSql(con, sql);
		// One commit after all the statements. If one fails, the commit is not reached.
		con.commit();
	}

	/**
	 * The message text (from MAXMESSAGES when it has one, else the default).
	 */
	public static String getTextForException(MXExceptionWithDefault mxe)
	{
		return MaximoMessage.getMaximoMessage().getMessage(mxe);
	}

	public static String upperCaseString(String s)
	{
		// Null stays null.
		return s == null ? null : s.toUpperCase();
	}

	/**
	 * The root of the names of a table's triggers: the table name, at most 10 characters.
	 */
	public static String getTriggerNameRoot(String table)
	{
		// For example, a 13-character name keeps its first 10 characters. A null table throws.
		return table.length() > 10 ? table.substring(0, 10) : table;
	}
}
