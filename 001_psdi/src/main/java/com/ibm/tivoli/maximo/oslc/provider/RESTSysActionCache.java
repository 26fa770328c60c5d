package com.ibm.tivoli.maximo.oslc.provider;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The system actions of the REST API (RESTSYSACTION: name, handler class), by name in lower case.
 */
public class RESTSysActionCache
{
	private static final RESTSysActionCache instance = new RESTSysActionCache();

	public static RESTSysActionCache getInstance()
	{
		return instance;
	}

	public Map<String, OslcActionInfo> getAllActions()
	{
		// Nothing is held between calls: each call reads RESTSYSACTION again, so a changed row
		// shows on the next call. The TreeMap keeps the actions sorted by name.
		Map<String, OslcActionInfo> actions = new TreeMap<String, OslcActionInfo>();
		try
		{
			for (Object[] row : DBManager.query("select actionname, classname, description from restsysaction"))
				actions.put(((String) row[0]).toLowerCase(), new OslcActionInfo(((String) row[0]).toLowerCase(), (String) row[1], (String) row[2]));
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(new MXSystemException("system", "sql", e));
		}
		return actions;
	}

	/**
	 * The action of this name, or null.
	 */
	public OslcActionInfo getAction(String name) throws MXException
	{
		// A null name throws NullPointerException.
		return getAllActions().get(name.toLowerCase());
	}
}
