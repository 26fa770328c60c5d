/*
 * One shared instance, held statically, maps a handler name to whatever configuration object that
 * handler stores. Reads and writes synchronize on the instance.
 */
package com.ibm.tivoli.maximo.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration each REST handler keeps, by handler name.
 */
public class HandlerPropertyCache
{
	private static final HandlerPropertyCache instance = new HandlerPropertyCache();

	private Map<String, Object> handlerCaches = new HashMap<String, Object>();

	public static HandlerPropertyCache getInstance()
	{
		return instance;
	}

	public synchronized Object getHandlerCache(String handlerName)
	{
		return handlerCaches.get(handlerName);
	}

	public synchronized void addHandlerCache(String handlerName, Object cache)
	{
		// A second add under the same name replaces the first.
		handlerCaches.put(handlerName, cache);
	}
}
