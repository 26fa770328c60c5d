package com.ibm.tivoli.maximo.rest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import psdi.security.UserInfo;
import psdi.util.MXSession;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The REST state kept in an HTTP session: the logged in MXSession (or the user of an API key),
 * named attributes and the resources cached between requests.
 */
public class RESTSession implements Serializable
{
	/**
	 * Transient: once the HTTP session is serialized and restored, these are null, so the user
	 * logs in again and the cache starts empty.
	 */
	private transient MXSession mxSession = null;
	private transient UserInfo apiUserInfo = null;
	/**
	 * Serialized with the HTTP session, so the values put here must be serializable or that
	 * serialization fails.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	private transient Map<String, Map<String, Resource>> resourceCache = new HashMap<String, Map<String, Resource>>();

	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.rest");

	public MXSession getMXSession()
	{
		return mxSession;
	}

	public void setMXSession(MXSession mxSession)
	{
		this.mxSession = mxSession;
	}

	/**
	 * True when the session was authenticated by an API key rather than a login.
	 */
	public boolean isApiSession()
	{
		return apiUserInfo != null;
	}

	public UserInfo getApiUserInfo()
	{
		return apiUserInfo;
	}

	public void setApiUserInfo(UserInfo apiUserInfo)
	{
		this.apiUserInfo = apiUserInfo;
	}

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}

	/**
	 * Disconnects the MXSession and drops what the session holds.
	 */
	public void cleanup()
	{
		// A failed disconnect is logged, and the state below is still dropped.
		if (mxSession != null && mxSession.isConnected())
		{
			try
			{
				mxSession.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}
		}
		mxSession = null;
		apiUserInfo = null;
		attributes.clear();
		resourceCache().clear();
	}

	/**
	 * A restored session has a null cache, because transient fields skip their initializers. It is
	 * rebuilt here on first use.
	 */
	private Map<String, Map<String, Resource>> resourceCache()
	{
		if (resourceCache == null)
			resourceCache = new HashMap<String, Map<String, Resource>>();
		return resourceCache;
	}

	public void cacheResource(String resourceName, String id, Resource resource)
	{
		// Resource names match regardless of case, ids only exactly. A second put for the same id
		// replaces the first.
		resourceCache().computeIfAbsent(resourceName.toLowerCase(), k -> new HashMap<String, Resource>()).put(id, resource);
	}

	public Resource getCachedResource(String resourceName, String id)
	{
		Map<String, Resource> cached = resourceCache().get(resourceName.toLowerCase());
		return cached == null ? null : cached.get(id);
	}

	public void clearResourceCache(String resourceName)
	{
		resourceCache().remove(resourceName.toLowerCase());
	}

	/**
	 * Drops the resource of this id from every resource name's cache.
	 */
	public void releseResource(String id)
	{
		// An id cached under several names is removed from all of them.
		for (Map<String, Resource> cached : resourceCache().values())
			cached.remove(id);
	}
}
