package com.ibm.tivoli.oslc.util.timedresource;

import java.util.HashMap;
import java.util.Map;

/**
 * The named caches of timed resources.
 */
public class TimedResourceCacheFactory {

	private static final Map<String, TimedResourceCache> caches = new HashMap<String, TimedResourceCache>();

	/**
	 * The cache of the name, made when first asked for.
	 */
	public static synchronized TimedResourceCache getCache(String name) {
		// Synchronized, so threads asking for one name share one cache. Caches are never removed.
		TimedResourceCache cache = caches.get(name);
		if (cache == null) {
			cache = new TimedResourceCache();
			caches.put(name, cache);
		}
		return cache;
	}
}
