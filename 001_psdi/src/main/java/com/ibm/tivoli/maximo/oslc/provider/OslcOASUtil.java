package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Builders of the pieces of an OpenAPI document.
 */
public class OslcOASUtil
{
	/**
	 * One parameter of an operation: where it goes (query, path, header), its name, whether it is
	 * required and its description; its schema holds the type, a title, the format, the default
	 * and the allowed values, each only when given.
	 */
	public static JSONObject yamlParamsDetailBuilder(String in, String name, String type, boolean required, String description, String title, String format, Object defaultValue, JSONArray enumValues)
	{
		JSONObject param = new JSONObject();
		param.put("in", in);
		param.put("name", name);
		param.put("required", required);
		if (description != null)
			param.put("description", description);
		JSONObject schema = new JSONObject();
		if (type != null)
			schema.put("type", type);
		if (title != null)
			schema.put("title", title);
		if (format != null)
			schema.put("format", format);
		if (defaultValue != null)
			schema.put("default", defaultValue);
		if (enumValues != null && !enumValues.isEmpty())
			schema.put("enum", enumValues);
		param.put("schema", schema);
		return param;
	}
}
