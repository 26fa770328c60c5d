package com.ibm.tivoli.maximo.oslc.provider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties a request selects, by identifier, with the extended properties (dotted paths
 * such as "asset.description" and "rel." relations) and their aliases.
 */
public class OslcPropMap<K, V> extends LinkedHashMap<K, V> {

	private Map<String, String> extendedPropSet = new LinkedHashMap<String, String>();

	public void addExtendedProp(String prop) {
		// A null alias means the property is written under its own path. Adding a path again
		// replaces its alias but keeps its first position, because a LinkedHashMap keeps insertion
		// order on a re-put.
		extendedPropSet.put(prop, null);
	}

	public void addExtendedProp(String prop, String alias) {
		extendedPropSet.put(prop, alias);
	}

	public boolean hasExtendedProp() {
		return !extendedPropSet.isEmpty();
	}

	/**
	 * Extended property to its alias (null for none).
	 */
	public Map<String, String> getExtendedPropSet() {
		// The map itself is returned, so changes callers make to it change this property map.
		return extendedPropSet;
	}
}
