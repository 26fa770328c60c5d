/*
 * Stand-in for the data integration services client (com.ibm.tivoli.dataintegration), which no
 * registry serves and whose database can't be had: it holds the names that resource attributes
 * take in the common data model (CDM), and with no database it holds none.
 */
package com.ibm.tivoli.dataintegration;

import java.util.HashMap;
import java.util.Map;

/** Maps resource attribute names to their common data model names. */
public class DataIntegrationServices
{
	private final Map<String, String> cdmNames = new HashMap<String, String>();

	/** The common data model name of an attribute, or null when none is registered. */
	public String getCDMName(String attribute)
	{
		return cdmNames.get(attribute);
	}
}
