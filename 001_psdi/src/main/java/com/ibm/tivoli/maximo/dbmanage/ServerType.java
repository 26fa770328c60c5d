package com.ibm.tivoli.maximo.dbmanage;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The database platforms the tools know. H2, which stands in for the Oracle server, counts as
 * Oracle.
 */
public enum ServerType
{
	Oracle, SQLServer, DB2;

	/**
	 * The platform from the connection's product name.
	 */
	public static ServerType findServerType(Connection con) throws SQLException
	{
		// Upper-casing makes the name match ignore case.
		String product = con.getMetaData().getDatabaseProductName().toUpperCase();
		if (product.indexOf("DB2") >= 0)
			return DB2;
		if (product.indexOf("MICROSOFT") >= 0)
			return SQLServer;
		// Any product not named DB2 or Microsoft, H2 included, is taken as Oracle.
		return Oracle;
	}
}
