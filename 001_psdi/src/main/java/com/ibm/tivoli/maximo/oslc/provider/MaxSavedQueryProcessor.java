package com.ibm.tivoli.maximo.oslc.provider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The saved queries of the object structures.
 */
public class MaxSavedQueryProcessor
{
	/**
	 * The saved queries of the structure's resource (none when it is not a resource).
	 */
	public static List<SavedQueryInfo> getAllSavedQueriesForOS(String osName, UserInfo userInfo) throws MXException
	{
		// The name is matched in upper case. A new list is returned, so callers may change it.
		OslcResourceInfo info = OslcResourceCache.getInstance().getOslcResourceInfo(osName.toUpperCase());
		return info == null ? new ArrayList<SavedQueryInfo>() : new ArrayList<SavedQueryInfo>(info.getSavedQueryMap().values());
	}

	/**
	 * The public saved queries of an app (QUERY rows with ispublic = 1), by name.
	 */
	public static List<SavedQueryInfo> getAllPublicSavedQueries(String appName, UserInfo userInfo) throws MXException
	{
		List<SavedQueryInfo> queries = new ArrayList<SavedQueryInfo>();
		try
		{
			// The app is matched in upper case. A query is the default only when isdefault is 1,
			// and null counts as not default.
			for (Object[] r : DBManager.query("select clausename, description, clause, isdefault from query where app = ? and ispublic = 1 order by clausename", appName.toUpperCase()))
				queries.add(new SavedQueryInfo((String) r[0], (String) r[1], (String) r[2], r[3] != null && ((Number) r[3]).intValue() == 1));
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		return queries;
	}
}
