/*
 * Chooses the engine for a script. It looks the script up in the ScriptCache, lowercases the
 * script's language and asks one shared ScriptEngineManager for an engine of that name, then wraps
 * it in a new ScriptDriver on each call.
 */
package com.ibm.tivoli.maximo.script;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The driver that runs a script: the JSR-223 engine of the script's language (javascript when it
 * names none).
 */
public class ScriptDriverFactory
{
	private static final ScriptDriverFactory instance = new ScriptDriverFactory();

	private final ScriptEngineManager manager = new ScriptEngineManager();

	public static ScriptDriverFactory getInstance()
	{
		return instance;
	}

	public ScriptDriver getScriptDriver(String scriptName) throws MXException
	{
		ScriptInfo info = ScriptCache.getInstance().getScriptInfo(scriptName);
		// An unknown script and an unknown language each fail with an application error, so a
		// caller never gets a driver without an engine.
		if (info == null)
			throw new MXApplicationException("script", "nosuchscript", new String[] { scriptName });
		// A null language falls back to "javascript", and "JavaScript" becomes "javascript" before
		// the lookup.
		String language = info.getLanguage() == null ? "javascript" : info.getLanguage().toLowerCase();
		ScriptEngine engine = manager.getEngineByName(language);
		if (engine == null)
			throw new MXApplicationException("script", "nosuchlanguage", new String[] { language });
		return new ScriptDriver(engine);
	}
}
