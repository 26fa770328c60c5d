/*
 * Stand-in for the DB2 JDBC driver (com.ibm.db2.jcc), which no registry serves. No DB2 server
 * can be had, so this driver accepts no URL and makes no connection.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/** A JDBC driver that accepts no URL. */
public class DB2Driver implements Driver
{
	/** Null, as for every URL this driver does not accept: no DB2 server can be reached. */
	public Connection connect(String url, Properties info)
	{
		return null;
	}

	/**
	 * Rejects every URL, unlike the DB2 driver, which takes jdbc:db2: URLs.
	 */
	public boolean acceptsURL(String url)
	{
		return false;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 0;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("No logger");
	}
}
