package com.ibm.tivoli.maximo.oslc.provider;

import java.util.Map;

/**
 * A property a request selects: its identifier (a QName string, or "*"), an alias to write it
 * under, and the properties selected inside it.
 */
public class OslcResourceProperty {

	private String identifier;
	private String alias;
	/**
	 * This stays null until set, so callers must treat null as no nested selection.
	 */
	private Map<String, OslcResourceProperty> nestedProperties;

	public OslcResourceProperty(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * A null alias counts as none for hasAlias.
	 */
	public OslcResourceProperty(String identifier, String alias) {
		this.identifier = identifier;
		this.alias = alias;
	}

	public String getIdentifier() {
		return identifier;
	}

	public boolean hasAlias() {
		return alias != null;
	}

	public String getAlias() {
		return alias;
	}

	public Map<String, OslcResourceProperty> getNestedProperties() {
		return nestedProperties;
	}

	public void setNestedProperties(Map<String, OslcResourceProperty> nestedProperties) {
		this.nestedProperties = nestedProperties;
	}
}
