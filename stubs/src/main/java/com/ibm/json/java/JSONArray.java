/*
 * Stand-in for the JSON4J library (com.ibm.json.java), which no registry serves: a JSON array,
 * an ArrayList of values (String, Long, Double, Boolean, null, JSONObject, JSONArray).
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/** A JSON array over an ArrayList. */
@SuppressWarnings("rawtypes")
public class JSONArray extends ArrayList implements JSONArtifact
{
	private static final long serialVersionUID = 1L;

	public JSONArray()
	{
	}

	public JSONArray(int initialCapacity)
	{
		super(initialCapacity);
	}

	/** Parses JSON text holding an array. */
	public static JSONArray parse(String str) throws IOException
	{
		return asArray(new JSON.Parser(new StringReader(str), false).parseDocument());
	}

	private static JSONArray asArray(Object value) throws IOException
	{
		if (!(value instanceof JSONArray))
			throw new IOException("JSON text is not an array");
		return (JSONArray) value;
	}

	/** The compact JSON text of this array. */
	public String toString()
	{
		return JSON.compact(this);
	}
}
