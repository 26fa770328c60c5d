package com.ibm.tivoli.maximo.oslc.provider;

import java.util.Map;
import java.util.TreeMap;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The domains of the REST API: the resources grouped by their namespace, by its prefix.
 */
public class OslcDomainCache
{
	private static final OslcDomainCache instance = new OslcDomainCache();

	public static OslcDomainCache getInstance()
	{
		return instance;
	}

	public Map<String, DomainInfo> getAllDomains()
	{
		// Built anew on each call. The TreeMap orders the domains by prefix.
		Map<String, DomainInfo> domains = new TreeMap<String, DomainInfo>();
		for (OslcResourceInfo info : OslcResourceCache.getInstance().getOslcResourceMap().values())
		{
			String ns = info.getOslcNamespace();
			String name = OslcNsPrefixCache.getInstance().getPrefixForNs(ns);
			// Resources whose namespaces have the same prefix share one domain, which keeps the
			// namespace of the first such resource seen.
			domains.computeIfAbsent(name, n -> new DomainInfo(n, ns)).getOSList().add(info);
		}
		return domains;
	}

	/**
	 * The domain of this name; an unknown name is an error.
	 */
	public DomainInfo getDomainInfo(String name) throws MXException
	{
		DomainInfo domain = getAllDomains().get(name);
		if (domain == null)
			throw new MXApplicationException("oslc", "unknownobject", new String[] { name });
		return domain;
	}
}
