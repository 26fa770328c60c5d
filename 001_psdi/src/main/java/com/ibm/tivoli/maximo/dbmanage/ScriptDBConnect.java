package com.ibm.tivoli.maximo.dbmanage;

import com.ibm.tivoli.maximo.dbmanage.connection.LoggingConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import psdi.server.MXServer;

/**
 * Opens the database connection of a command-line tool from the mxe.db.* settings of
 * maximo.properties. Connections do not commit on their own.
 */
public class ScriptDBConnect
{
	public static Connection getConnection(Properties properties) throws SQLException
	{
		String driver = properties.getProperty("mxe.db.driver");
		try
		{
			// Without mxe.db.driver, DriverManager has to find a driver for the URL on its own.
			if (driver != null && driver.length() > 0)
				Class.forName(driver.trim());
		}
		catch (ClassNotFoundException e)
		{
			throw new SQLException("JDBC driver " + driver + " not found", e);
		}
		// A missing user or password is passed as an empty string, not null.
		Connection con = DriverManager.getConnection(properties.getProperty("mxe.db.url"), properties.getProperty("mxe.db.user", ""),
				properties.getProperty("mxe.db.password", ""));
		// Nothing the tool runs is kept until the caller commits.
		con.setAutoCommit(false);
		// a tool's messages are read from (MAXMESSAGES of) the database it works on
		if (!MXServer.getMXServer().isStarted())
			MXServer.getMXServer().setConfig(properties);
		return con;
	}

	/**
	 * A connection whose statements are written to the SQL log.
	 */
	public static Connection getConnection(Properties properties, LogSQL sqlLog) throws SQLException
	{
		LoggingConnection.setSQLLog(sqlLog);
		return new LoggingConnection(getConnection(properties));
	}

	/**
	 * A logged connection set to the schema owner's schema (mxe.db.schemaowner).
	 */
	public static Connection getMaximoConnection(Properties properties, LogSQL sqlLog) throws SQLException
	{
		Connection con = getConnection(properties, sqlLog);
		String owner = properties.getProperty("mxe.db.schemaowner");
		// A blank owner leaves the connection on the driver's default schema.
		if (owner != null && owner.trim().length() > 0)
			con.setSchema(owner.trim());
		return con;
	}
}
