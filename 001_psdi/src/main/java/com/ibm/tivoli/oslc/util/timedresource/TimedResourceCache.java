package com.ibm.tivoli.oslc.util.timedresource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Resources kept by id for a life span (seconds) after they were last put or read; expired
 * ones are dropped when the cache is next used.
 */
public class TimedResourceCache {

	/**
	 * Held in milliseconds, 30 minutes by default. setLifeSpan takes seconds, so 60 gives 60000.
	 */
	private long lifeSpan = 30 * 60 * 1000L;

	private Map<String, Object> resources = new HashMap<String, Object>();

	private Map<String, Long> lastUse = new HashMap<String, Long>();

	public synchronized void setLifeSpan(long seconds) {
		this.lifeSpan = seconds * 1000L;
	}

	public synchronized void putResource(String id, Object resource) {
		expire();
		resources.put(id, resource);
		lastUse.put(id, System.currentTimeMillis());
	}

	/**
	 * The resource of the id, or null when there is none or it expired.
	 */
	public synchronized Object getResource(String id) {
		expire();
		Object resource = resources.get(id);
		// Only a hit refreshes the last use, so asking for an unknown id adds nothing.
		if (resource != null) {
			lastUse.put(id, System.currentTimeMillis());
		}
		return resource;
	}

	private void expire() {
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<String, Long>> it = lastUse.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Long> e = it.next();
			// An entry is dropped only once strictly more than the life span has passed since its
			// last put or read.
			if (now - e.getValue() > lifeSpan) {
				resources.remove(e.getKey());
				it.remove();
			}
		}
	}
}
