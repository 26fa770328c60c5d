package com.ibm.tivoli.maximo.script;

import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Runs an automation script on a JSR-223 engine of its language. The context's entries are the
 * script's variables; with "invokeFunction" the named function of the script is then called with
 * "invokeArgs" ("invokeStatus" tells whether the script has that function, "invokeResponse" holds
 * what it returned). The script is given its record as "mbo" (null when there is none) and the ScriptService of its
 * record as "service". The variables
 * the script leaves are put back in the context.
 */
public class ScriptDriver
{
	private ScriptEngine engine;

	public ScriptDriver(ScriptEngine engine)
	{
		this.engine = engine;
	}

	public void runScript(String scriptName, Map<String, Object> context) throws MXException
	{
		ScriptInfo info = ScriptCache.getInstance().getScriptInfo(scriptName);
		if (info == null)
			throw new MXApplicationException("script", "nosuchscript", new String[] { scriptName });
		Bindings bindings = engine.createBindings();
		// The bindings are a copy of the context; the context sees changes only through the
		// copy-back loop at the end.
		bindings.putAll(context);
		// "mbo" is always defined, so a script can test it against null.
		if (!bindings.containsKey("mbo"))
			bindings.put("mbo", null);
		if (!bindings.containsKey("service"))
			bindings.put("service", new ScriptService(scriptName, (String) context.get("launchPoint"), (psdi.mbo.Mbo) context.get("mbo")));
		// The control entries are read from the context, not the bindings, so they are kept out of
		// the script's variables.
		bindings.remove("invokeFunction");
		bindings.remove("invokeArgs");
		try
		{
			engine.eval(info.getSource() == null ? "" : info.getSource(), bindings);
			String function = (String) context.get("invokeFunction");
			if (function != null)
			{
				// A function counts as present when the evaluated script left a variable of that
				// name. When it is absent, nothing is called and no error is raised.
				boolean has = bindings.get(function) != null;
				context.put("invokeStatus", has);
				if (has)
				{
					// The function runs against the same bindings the evaluation filled, so it
					// sees the script's top-level variables.
					engine.setBindings(bindings, javax.script.ScriptContext.ENGINE_SCOPE);
					Object[] args = (Object[]) context.get("invokeArgs");
					Object result = ((Invocable) engine).invokeFunction(function, args == null ? new Object[0] : args);
					// A null return leaves any earlier "invokeResponse" in the context unchanged.
					if (result != null)
						context.put("invokeResponse", result);
				}
			}
		}
		catch (ScriptException | NoSuchMethodException e)
		{
			ScriptUtil.getLogger().error(e.getMessage(), e);
			// A null exception message is reported as "null".
			throw new MXApplicationException("script", "scripterror", new String[] { scriptName, String.valueOf(e.getMessage()) }, e);
		}
		for (Map.Entry<String, Object> e : bindings.entrySet())
		{
			// The engine's internal "nashorn." entries are skipped. A script variable never
			// overwrites an "invokeStatus" or "invokeResponse" already in the context.
			if (!e.getKey().startsWith("nashorn.") && (!context.containsKey(e.getKey())
					|| !(e.getKey().equals("invokeStatus") || e.getKey().equals("invokeResponse"))))
				context.put(e.getKey(), e.getValue());
		}
	}
}
