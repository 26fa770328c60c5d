/*
 * Stand-in for the JSON4J library (com.ibm.json.java), which no registry serves: a JSON object,
 * a HashMap of keys to values (String, Long, Double, Boolean, null, JSONObject, JSONArray).
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

/** A JSON object over a HashMap. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONObject extends HashMap implements JSONArtifact
{
	private static final long serialVersionUID = 1L;

	public JSONObject()
	{
	}

	/** Parses JSON text holding an object. */
	public static JSONObject parse(String str) throws IOException
	{
		return asObject(new JSON.Parser(new StringReader(str), false).parseDocument());
	}

	private static JSONObject asObject(Object value) throws IOException
	{
		if (!(value instanceof JSONObject))
			throw new IOException("JSON text is not an object");
		return (JSONObject) value;
	}

	/** The compact JSON text of this object. */
	public String toString()
	{
		return JSON.compact(this);
	}
}
