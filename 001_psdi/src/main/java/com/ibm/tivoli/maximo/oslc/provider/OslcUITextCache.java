package com.ibm.tivoli.maximo.oslc.provider;

import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Gives the server's cache of UI label texts (OslcUITextCacheImpl), added to the server's caches
 * as UITEXTDATA when first asked for.
 */
public class OslcUITextCache {

	public static final String CACHE_NAME = "UITEXTDATA";

	public static OslcUITextCacheImpl getInstance() {
		MXServer server = MXServer.getMXServer();
		// Locking on the server makes the lookup and the add one step, so two first callers can't
		// both create and register a cache.
		synchronized (server) {
			OslcUITextCacheImpl cache = (OslcUITextCacheImpl) server.getFromMaximoCache(CACHE_NAME);
			if (cache == null) {
				cache = new OslcUITextCacheImpl();
				try {
					server.addToMaximoCache(CACHE_NAME, cache);
				} catch (MXException e) {
					// A failure to register is rethrown unchecked because getInstance declares no
					// checked exceptions.
					throw new IllegalStateException(e);
				}
			}
			return cache;
		}
	}
}
