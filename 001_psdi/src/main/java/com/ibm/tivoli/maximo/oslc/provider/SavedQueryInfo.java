package com.ibm.tivoli.maximo.oslc.provider;

import java.util.Map;

/**
 * A saved query of a resource: its name, description, where clause and the types of its
 * parameters by name (null when it has none).
 */
public class SavedQueryInfo
{
	private final String name;
	private final String description;
	private final String clause;
	private final Map<String, Class> parameterInfo;

	public SavedQueryInfo(String name, String description, String clause, Map<String, Class> parameterInfo)
	{
		this.name = name;
		this.description = description;
		this.clause = clause;
		this.parameterInfo = parameterInfo;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getClause()
	{
		return clause;
	}

	public Map<String, Class> getParameterInfo()
	{
		return parameterInfo;
	}
}
