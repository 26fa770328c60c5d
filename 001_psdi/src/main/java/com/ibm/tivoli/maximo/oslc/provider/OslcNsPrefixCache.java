package com.ibm.tivoli.maximo.oslc.provider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Namespace;

import com.ibm.tivoli.oslc.Constants;

/**
 * The prefixes of the namespaces of OSLC documents: those of com.ibm.tivoli.oslc.Constants, and
 * for each resource the prefix of its own namespace (its name in lower case).
 */
public class OslcNsPrefixCache
{
	private static final OslcNsPrefixCache instance = new OslcNsPrefixCache();

	/**
	 * Grows as namespaces are looked up and is never cleared; the standard entries come first.
	 */
	private final Map<String, String> prefixByNs = new HashMap<String, String>();
	private final Map<String, String> standard = new LinkedHashMap<String, String>();

	private OslcNsPrefixCache()
	{
		// The LinkedHashMap keeps these in this order for getOsPrefixNsMap.
		for (Namespace ns : new Namespace[] { Constants.OSLC_NS, Constants.OSLC_CM_NS, Constants.RDF_NS, Constants.RDFS_NS, Constants.DCTERMS_NS, Constants.WDRS_NS, Constants.SPI_NS })
		{
			standard.put(ns.getPrefix(), ns.getURI());
			prefixByNs.put(ns.getURI(), ns.getPrefix());
		}
	}

	public static OslcNsPrefixCache getInstance()
	{
		return instance;
	}

	/**
	 * The prefix of a namespace, or null when it is not known.
	 */
	public synchronized String getPrefixForNs(String namespace)
	{
		if (namespace == null)
			return null;
		String prefix = prefixByNs.get(namespace);
		if (prefix == null)
		{
			// An unknown namespace is not remembered, so each call scans all resources again. When
			// several resources share a namespace, the last one seen gives the prefix, because the
			// loop does not stop.
			for (OslcResourceInfo info : OslcResourceCache.getInstance().getOslcResourceMap().values())
			{
				if (namespace.equals(info.getOslcNamespace()))
				{
					prefix = info.getOslcName();
					prefixByNs.put(namespace, prefix);
				}
			}
		}
		return prefix;
	}

	/**
	 * The namespaces by prefix that the properties of a resource may be named with.
	 */
	public Map<String, String> getOsPrefixNsMap(String osName)
	{
		Map<String, String> map = new LinkedHashMap<String, String>(standard);
		OslcResourceInfo info = OslcResourceCache.getInstance().getOslcResourceInfo(osName);
		// Added after the standard entries, so a resource named like a standard prefix replaces
		// that namespace.
		if (info != null)
			map.put(info.getOslcName(), info.getOslcNamespace());
		return map;
	}
}
