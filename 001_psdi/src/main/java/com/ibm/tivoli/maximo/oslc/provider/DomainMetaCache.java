package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONObject;

/**
 * Display metadata of domain values (an icon or color for a value), by the value's id or by
 * "DOMAINID|MAXVALUE". The schema keeps no such metadata, so no value has any.
 */
public class DomainMetaCache
{
	private static final DomainMetaCache instance = new DomainMetaCache();

	public static DomainMetaCache getInstance()
	{
		return instance;
	}

	public JSONObject getDomainMeta(String key)
	{
		// Always null; callers must treat null as no metadata.
		return null;
	}
}
