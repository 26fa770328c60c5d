package psdi.dbmanage.connection;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ScriptDBConnect;
import com.ibm.tivoli.maximo.dbmanage.connection.MTConnection;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;

import psdi.util.MXProperties;

/**
 * Gives the database change tools their DatabaseConnection: a multitenant one (MTConnection)
 * when MAXVARS MTENABLED is 1.
 */
public class DatabaseConnectionFactory
{
	public static DatabaseConnection getDatabaseConnection(Connection con) throws SQLException
	{
		// Returned as it is: no new wrapper, no second look at MAXVARS.
		if (con instanceof DatabaseConnection)
			return (DatabaseConnection) con;
		boolean mt;
		try
		{
			// A database where the query fails (no MAXVARS yet) is taken as not multitenant.
			mt = SQLUtility.exists(con, "select 1 from maxvars where varname = 'MTENABLED' and varvalue = '1'");
		}
		catch (SQLException e)
		{
			mt = false;
		}
		return mt ? new MTConnection(con) : new DatabaseConnection(con);
	}

	/**
	 * A connection to the database the properties file names.
	 */
	public static DatabaseConnection getDatabaseConnection(File propertiesFile) throws Exception
	{
		// The stream is closed once the connection is made or has failed.
		FileInputStream in = new FileInputStream(propertiesFile);
		try
		{
			return getDatabaseConnection(ScriptDBConnect.getConnection(MXProperties.loadProperties(in, false)));
		}
		finally
		{
			in.close();
		}
	}
}
