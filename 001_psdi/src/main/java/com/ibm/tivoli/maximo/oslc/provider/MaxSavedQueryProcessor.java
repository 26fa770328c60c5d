package com.ibm.tivoli.maximo.oslc.provider;

import java.util.ArrayList;
import java.util.List;

import psdi.security.UserInfo;
import psdi.util.MXException;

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
		OslcResourceInfo info = OslcResourceCache.getInstance().getOslcResourceInfo(osName.toUpperCase());
		return info == null ? new ArrayList<SavedQueryInfo>() : new ArrayList<SavedQueryInfo>(info.getSavedQueryMap().values());
	}
}
