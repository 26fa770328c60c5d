/*
 * Stand-in for the OSLC query parser library (com.ibm.oslc.query.parser), which no registry
 * serves: one property of a parsed oslc.select (or oslc.properties).
 */
package com.ibm.oslc.query.parser.symbols;

import java.util.List;

/** A selected property, with the properties selected inside it: "identifier{nested,...}". */
public interface IOslcProperty
{
	/** The property name as written (prefixed name), or "*". */
	public String getIdentifierWildcard();

	/** The properties selected inside the braces, or null when there are none. */
	public List<IOslcProperty> getNestedProperties();
}
