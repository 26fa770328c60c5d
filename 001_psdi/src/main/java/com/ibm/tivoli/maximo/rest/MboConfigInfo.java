package com.ibm.tivoli.maximo.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration a record handler keeps between requests: the action descriptors of its
 * objects, read from their properties once.
 */
public class MboConfigInfo
{
	private Map<String, MboActionDescriptor> actions = new HashMap<String, MboActionDescriptor>();

	/**
	 * Keyed by object and action name regardless of case, so "ASSET"/"approve" and
	 * "asset"/"APPROVE" share one descriptor. propValue is read only when the key is first seen;
	 * later values are ignored.
	 */
	public synchronized MboActionDescriptor getActionDescriptor(String mboName, String actionName, String propValue)
	{
		String key = mboName.toLowerCase() + "." + actionName.toLowerCase();
		MboActionDescriptor descriptor = actions.get(key);
		// Synchronized, so concurrent requests build one descriptor per key.
		if (descriptor == null)
		{
			descriptor = new MboActionDescriptor(actionName, propValue);
			actions.put(key, descriptor);
		}
		return descriptor;
	}
}
