package com.ibm.tivoli.maximo.oslc.provider;

/**
 * An action of the REST API: its name, the class that runs it and its description.
 */
public class OslcActionInfo
{
	private String name;
	private String className;
	private String description;
	private String option;
	private String app;
	private String scriptName;

	/**
	 * Actions made with this constructor have no option, application or script name.
	 */
	public OslcActionInfo(String name, String className, String description)
	{
		this.name = name;
		this.className = className;
		this.description = description;
	}

	/**
	 * An action of an object structure, allowed by the signature option of an application.
	 */
	public OslcActionInfo(String name, String className, String description, String option, String app)
	{
		this(name, className, description);
		this.option = option;
		this.app = app;
	}

	/**
	 * The automation script that runs the action (an action of type script), else null.
	 */
	public String getScriptName()
	{
		return scriptName;
	}

	/**
	 * Set after construction, and only for actions of type script.
	 */
	public void setScriptName(String scriptName)
	{
		this.scriptName = scriptName;
	}

	public String getOption()
	{
		return option;
	}

	public String getApp()
	{
		return app;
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
