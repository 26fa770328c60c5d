package com.ibm.tivoli.maximo.oslc.provider;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.ibm.tivoli.maximo.rest.RESTSession;

import psdi.mbo.MboRemote;

/**
 * The REST session of the JSON API: whether responses are lean and their URIs relative, the public
 * URI the client reaches the server by, its CSRF token and the business objects bound to it
 * between requests.
 */
public class OslcSession extends RESTSession
{
	private boolean leanJSON = true;
	private boolean relativeURI = false;
	private String publicURI = null;
	private String csrfToken = null;
	/**
	 * The map is transient, so it can come back null after the session is deserialized. Every
	 * method that uses it checks for null first.
	 */
	private transient Map<String, MboRemote> boundMbos = new HashMap<String, MboRemote>();
	private int bindCount = 0;
	private java.util.Set<String> stableIds = new java.util.HashSet<String>();

	private static final SecureRandom random = new SecureRandom();

	public boolean isLeanJSON()
	{
		return leanJSON;
	}

	public void setLeanJSON(boolean leanJSON)
	{
		this.leanJSON = leanJSON;
	}

	public boolean isRelativeURI()
	{
		return relativeURI;
	}

	public void setRelativeURI(boolean relativeURI)
	{
		this.relativeURI = relativeURI;
	}

	public String getPublicURI()
	{
		return publicURI;
	}

	public void setPublicURI(String publicURI)
	{
		this.publicURI = publicURI;
	}

	public String getCsrfToken()
	{
		return csrfToken;
	}

	/**
	 * Gives the session a new random CSRF token.
	 */
	public void setCsrfToken()
	{
		// 24 random bytes always encode to 32 URL-safe Base64 characters with no padding, so the
		// token can go in a header or query string as it is.
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		this.csrfToken = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	public void setCsrfToken(String csrfToken)
	{
		this.csrfToken = csrfToken;
	}

	/**
	 * Keeps the object in the session for later requests and returns the name it is bound by.
	 */
	public synchronized String bindMbo(String osName, MboRemote mbo)
	{
		if (boundMbos == null)
			boundMbos = new HashMap<String, MboRemote>();
		// The name is the structure's name in lower case plus a running count, as "mxasset-3". The
		// count is never reset, so a name is not given twice in one session, even after its object
		// is unbound.
		String name = osName.toLowerCase() + "-" + (++bindCount);
		boundMbos.put(name, mbo);
		return name;
	}

	/**
	 * Takes the object out of the session; returns it, or null when it was not bound.
	 */
	public synchronized MboRemote unbindMbo(MboRemote mbo)
	{
		if (boundMbos == null)
			return null;
		// Objects are matched by identity (==), not equals. If the same object was bound twice,
		// only one of its entries is removed.
		for (Iterator<MboRemote> it = boundMbos.values().iterator(); it.hasNext();)
		{
			if (it.next() == mbo)
			{
				it.remove();
				return mbo;
			}
		}
		return null;
	}

	/**
	 * The object bound under this name, or null.
	 */
	public synchronized MboRemote getBoundMbo(String name)
	{
		return boundMbos == null ? null : boundMbos.get(name);
	}

	/**
	 * Notes a stable paging of this session (its set is kept by the stable id).
	 */
	public synchronized void addStableId(String stableId)
	{
		stableIds.add(stableId);
	}
}
