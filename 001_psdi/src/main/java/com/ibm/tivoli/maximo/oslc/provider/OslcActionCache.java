package com.ibm.tivoli.maximo.oslc.provider;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import psdi.server.DBManager;
import psdi.util.MXSystemException;

/**
 * The actions of the object structures (OSOSLCACTION: structure, action name, class, description,
 * and the application and signature option that allow it), by action name.
 */
public class OslcActionCache
{
	private static final OslcActionCache instance = new OslcActionCache();

	public static OslcActionCache getInstance()
	{
		return instance;
	}

	/**
	 * The actions of the structure by name; empty when it has none.
	 */
	public Map<String, OslcActionInfo> getActions(String osName)
	{
		// The database is queried on every call. The TreeMap keeps actions sorted and makes
		// lookups by name case-sensitive; when two rows share a name, the last one read wins.
		Map<String, OslcActionInfo> actions = new TreeMap<String, OslcActionInfo>();
		try
		{
			for (Object[] row : DBManager.query("select name, implementation, description, optionname, app, impltype, scriptname from ososlcaction where intobjectname = ?", osName.toUpperCase()))
			{
				OslcActionInfo info = new OslcActionInfo((String) row[0], (String) row[1], (String) row[2], (String) row[3], (String) row[4]);
				// Only rows whose impltype is script get a script name. Other rows run by their
				// implementation class.
				if ("script".equalsIgnoreCase((String) row[5]))
					info.setScriptName((String) row[6]);
				actions.put((String) row[0], info);
			}
		}
		catch (SQLException e)
		{
			// SQL failures are rethrown unchecked, wrapping an MXSystemException.
			throw new IllegalStateException(new MXSystemException("system", "sql", e));
		}
		return actions;
	}
}
