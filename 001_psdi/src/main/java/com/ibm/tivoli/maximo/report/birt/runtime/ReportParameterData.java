/*
 * Keeps a report's parameters as name-value pairs in the order they were first added. It is
 * Serializable so it can travel with a remote report call.
 */
package com.ibm.tivoli.maximo.report.birt.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters a report is run with, by name.
 */
public class ReportParameterData implements Serializable
{
	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	public void addParameter(String name, String value)
	{
		// A repeated name replaces the value but keeps its first position in the order.
		parameters.put(name, value);
	}

	public String getParameterValue(String name)
	{
		return parameters.get(name);
	}

	public Map<String, String> getParameters()
	{
		return parameters;
	}
}
