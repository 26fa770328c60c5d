/*
 * Stand-in for the JSON4J library (com.ibm.json.java), which no registry serves: a JSON object
 * that keeps its keys in the order they were first put, and writes them in that order.
 */
package com.ibm.json.java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/** A JSONObject that remembers the order of its keys. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class OrderedJSONObject extends JSONObject
{
	private static final long serialVersionUID = 1L;

	private final ArrayList order = new ArrayList();

	public OrderedJSONObject()
	{
	}

	public Object put(Object key, Object value)
	{
		if (!containsKey(key))
			order.add(key);
		return super.put(key, value);
	}

	public void putAll(Map map)
	{
		for (Object o : map.entrySet())
		{
			Map.Entry e = (Map.Entry) o;
			put(e.getKey(), e.getValue());
		}
	}

	public Object remove(Object key)
	{
		order.remove(key);
		return super.remove(key);
	}

	public void clear()
	{
		order.clear();
		super.clear();
	}

	/** The keys, in the order they were first put. */
	public Iterator getOrder()
	{
		return new ArrayList(order).iterator();
	}
}
