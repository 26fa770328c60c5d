package com.ibm.tivoli.maximo.oslc.provider;

/**
 * An action of the REST API: its name, the class that runs it and its description.
 */
public class OslcActionInfo
{
	private String name;
	private String className;
	private String description;

	public OslcActionInfo(String name, String className, String description)
	{
		this.name = name;
		this.className = className;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public String getDescription()
	{
		return description;
	}
}
