package com.ibm.tivoli.maximo.oslc.provider;

import java.util.LinkedHashMap;
import java.util.Map;

import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;

/**
 * The OSLC resources, one for each object structure, by structure name.
 */
public class OslcResourceCache
{
	private static final OslcResourceCache instance = new OslcResourceCache();

	/**
	 * This map is guarded by the cache's lock; both methods that touch it are synchronized.
	 */
	private Map<String, OslcResourceInfo> resources = new LinkedHashMap<String, OslcResourceInfo>();

	public static OslcResourceCache getInstance()
	{
		return instance;
	}

	/**
	 * The resource of the structure of this name, or null when there is no such structure.
	 */
	public synchronized OslcResourceInfo getOslcResourceInfo(String osName)
	{
		if (osName == null)
			return null;
		// The key is upper-cased. A built resource is never replaced, so a structure changed later
		// keeps the resource built first. A missing structure is not cached, so it is looked up
		// again next time.
		String name = osName.toUpperCase();
		OslcResourceInfo info = resources.get(name);
		if (info == null)
		{
			MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(name);
			if (mosInfo == null)
				return null;
			info = new OslcResourceInfo(mosInfo);
			resources.put(name, info);
		}
		return info;
	}

	/**
	 * The resources of all structures.
	 */
	public synchronized Map<String, OslcResourceInfo> getOslcResourceMap()
	{
		for (String name : ObjectStructureCache.getInstance().getAllMos().keySet())
			getOslcResourceInfo(name);
		// This is the cache's own map, so later lookups that build resources add to it.
		return resources;
	}

	/**
	 * Every object structure is offered as a resource of the API.
	 */
	public boolean isAllowIntegrationOSAsResource()
	{
		return true;
	}
}
