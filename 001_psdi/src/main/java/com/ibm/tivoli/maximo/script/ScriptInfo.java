package com.ibm.tivoli.maximo.script;

import java.util.List;

/**
 * An automation script (an AUTOSCRIPT row): its language, source, log level and the launch points
 * that run it.
 */
public class ScriptInfo
{
	private String name;
	private String language;
	private String source;
	private String logLevel;
	private List<String> launchPoints;

	public ScriptInfo(String name, String language, String source, String logLevel, List<String> launchPoints)
	{
		this.name = name;
		this.language = language;
		this.source = source;
		// A script with no log level is treated as ERROR.
		this.logLevel = logLevel == null ? "ERROR" : logLevel;
		this.launchPoints = launchPoints;
	}

	public String getName()
	{
		return name;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getSource()
	{
		return source;
	}

	public String getLogLevel()
	{
		return logLevel;
	}

	public boolean isLogLevelDebug()
	{
		// Matches regardless of case.
		return "DEBUG".equalsIgnoreCase(logLevel);
	}

	public List<String> getLaunchPoints()
	{
		return launchPoints;
	}
}
