/*
 * Finds an external JSON resource by name in the JSONRESOURCE table through one shared instance.
 * Each call runs the query, upper-casing both sides so that case does not matter. The first row
 * becomes a JSONResourceInfo, or null when nothing matches.
 */
package com.ibm.tivoli.maximo.fdmbo;

import java.sql.SQLException;
import java.util.List;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The external JSON resources (JSONRESOURCE), by name.
 */
public class JSONResourceCache
{
	private static final JSONResourceCache instance = new JSONResourceCache();

	public static JSONResourceCache getInstance()
	{
		return instance;
	}

	/**
	 * The resource of this name, or null.
	 */
	public JSONResourceInfo getResourceInfo(String name) throws MXException
	{
		try
		{
			List<Object[]> rows = DBManager.query("select resourcename, url, objectpath from jsonresource where upper(resourcename) = ?", name.toUpperCase());
			return rows.isEmpty() ? null : new JSONResourceInfo((String) rows.get(0)[0], (String) rows.get(0)[1], (String) rows.get(0)[2]);
		}
		catch (SQLException e)
		{
			// SQL failures surface as an MXSystemException.
			throw new MXSystemException("system", "sql", e);
		}
	}
}
