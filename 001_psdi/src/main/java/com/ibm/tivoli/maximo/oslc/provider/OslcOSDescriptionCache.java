/*
 * Looks up each object structure's description from MAXINTOBJECT once and keeps it in a concurrent
 * map held by the single shared instance. Names are upper-cased before lookup, so case variants
 * share one entry.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The descriptions of the object structures (MAXINTOBJECT.DESCRIPTION), by structure name.
 */
public class OslcOSDescriptionCache
{
	private static final OslcOSDescriptionCache instance = new OslcOSDescriptionCache();

	private final Map<String, String> descriptions = new ConcurrentHashMap<String, String>();

	public static OslcOSDescriptionCache getInstance()
	{
		return instance;
	}

	/**
	 * The description of the structure, or an empty string when it has none.
	 */
	public String getDescForOS(String osName, UserInfo userInfo) throws MXException
	{
		String name = osName.toUpperCase();
		String desc = descriptions.get(name);
		if (desc == null)
		{
			try
			{
				List<Object[]> rows = DBManager.query("select description from maxintobject where intobjectname = ?", name);
				// No row or a null column gives "", which is cached too, so a structure without a
				// description is not queried again.
				desc = rows.isEmpty() || rows.get(0)[0] == null ? "" : (String) rows.get(0)[0];
			}
			catch (SQLException e)
			{
				// A failed query caches nothing, so the next call tries the database again.
				throw new MXSystemException("system", "sql", e);
			}
			descriptions.put(name, desc);
		}
		return desc;
	}
}
