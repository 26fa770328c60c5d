/*
 * Keeps a resource's named properties in insertion order and turns them into JSON recursively.
 * Nested resources become objects, resource collections and other Collections become arrays of
 * converted elements, and all other values are passed through as they are.
 */
package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * A monitoring resource: named properties whose values are simple values, collections, other
 * resources or resource collections, written as JSON.
 */
public class BusResource
{
	private Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public JSONObject toJSON()
	{
		JSONObject jo = new JSONObject();
		for (Map.Entry<String, Object> e : properties.entrySet())
			jo.put(e.getKey(), toJSON(e.getValue()));
		return jo;
	}

	/**
	 * A Map or an array is returned unchanged, not converted element by element.
	 */
	static Object toJSON(Object value)
	{
		if (value instanceof BusResource)
			return ((BusResource) value).toJSON();
		if (value instanceof BusResourceCollection)
			return ((BusResourceCollection) value).toJSON();
		if (value instanceof Collection)
		{
			JSONArray ja = new JSONArray();
			for (Object o : (Collection<?>) value)
				ja.add(toJSON(o));
			return ja;
		}
		return value;
	}
}
