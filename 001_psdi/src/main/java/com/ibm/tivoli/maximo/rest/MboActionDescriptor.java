package com.ibm.tivoli.maximo.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * An action of the REST API on a record or set, from the value of the property
 * mxe.rest.HANDLER.OBJECT.action.ACTION: "SERVICE:operation", optionally followed by
 * "?~param={value}&..." that fixes parameters of the service method ({this} is the resource,
 * {this.attribute} a value or relationship of it). Without the property the action names a method
 * of the handler itself.
 */
public class MboActionDescriptor
{
	private String serviceName = null;
	private String operation;
	private Map<String, String> paramMap = new HashMap<String, String>();

	public MboActionDescriptor(String actionName, String propValue)
	{
		operation = actionName;
		// With a blank property the action name is the operation and there is no service.
		if (propValue == null || propValue.trim().length() == 0)
			return;
		String action = propValue.trim();
		int q = action.indexOf('?');
		if (q >= 0)
		{
			// Example: "MYSVC:doIt?~asset={this}&~n=5" gives service MYSVC, operation doIt, and
			// parameters ~asset = this and ~n = 5.
			for (String param : action.substring(q + 1).split("&"))
			{
				int eq = param.indexOf('=');
				// Parts without "=" or with an empty name are skipped.
				if (eq <= 0)
					continue;
				String value = param.substring(eq + 1).trim();
				// Braces are stripped only when the value has both.
				if (value.startsWith("{") && value.endsWith("}"))
					value = value.substring(1, value.length() - 1);
				paramMap.put(param.substring(0, eq).trim(), value);
			}
			// The query is cut off before looking for ':', so a colon in a parameter value is not
			// taken as the service separator.
			action = action.substring(0, q);
		}
		int colon = action.indexOf(':');
		if (colon >= 0)
		{
			// The service name is uppercased; the operation keeps its case.
			serviceName = action.substring(0, colon).trim().toUpperCase();
			operation = action.substring(colon + 1).trim();
		}
		else
			operation = action;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getOperation()
	{
		return operation;
	}

	/**
	 * The fixed parameters, by "~name".
	 */
	public Map<String, String> getParamMap()
	{
		return paramMap;
	}
}
