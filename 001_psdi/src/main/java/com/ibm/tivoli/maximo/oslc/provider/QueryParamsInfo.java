package com.ibm.tivoli.maximo.oslc.provider;

/**
 * A query parameter a route takes, for its OpenAPI document: name, type, whether it is required
 * and its description.
 */
public class QueryParamsInfo
{
	private String name;
	private String type;
	private boolean required;
	private String description;

	/**
	 * Values are held as given, with no checking and no defaults, so a null stays null. There are
	 * no setters.
	 */
	public QueryParamsInfo(String name, String type, boolean required, String description)
	{
		this.name = name;
		this.type = type;
		this.required = required;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public boolean isRequired()
	{
		return required;
	}

	public String getDescription()
	{
		return description;
	}
}
