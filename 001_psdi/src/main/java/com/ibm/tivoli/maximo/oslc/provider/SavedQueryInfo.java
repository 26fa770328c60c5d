package com.ibm.tivoli.maximo.oslc.provider;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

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
	private Method method;
	/**
	 * isDefault is false unless set by the app constructor. method and usage are null unless set
	 * by the method constructor.
	 */
	private boolean isDefault;
	private Set<String> usage;

	public SavedQueryInfo(String name, String description, String clause, Map<String, Class> parameterInfo)
	{
		this.name = name;
		this.description = description;
		this.clause = clause;
		this.parameterInfo = parameterInfo;
	}

	/**
	 * A saved query of an app (QUERY): whether it is the app's default one.
	 */
	public SavedQueryInfo(String name, String description, String clause, boolean isDefault)
	{
		// An app query has no parameters, so parameterInfo is null.
		this(name, description, clause, null);
		this.isDefault = isDefault;
	}

	/**
	 * A query run by a method of a class rather than by a where clause, used by the resources given.
	 */
	public SavedQueryInfo(String name, String description, Method method, Set<String> usage)
	{
		// The casts select the four-argument clause constructor. A bare null would also fit this
		// constructor's own Method and Set parameters, and the call would not compile.
		this(name, description, (String) null, (Map<String, Class>) null);
		this.method = method;
		this.usage = usage;
	}

	/**
	 * Returns the same value as getName.
	 */
	public String getClauseName()
	{
		return name;
	}

	public Method getMethod()
	{
		return method;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public Set<String> getUsage()
	{
		return usage;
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
