/*
 * Keeps monitoring resources in the order they were added and writes them, in that order, as a
 * JSON array of each resource's JSON object.
 */
package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.util.ArrayList;
import java.util.List;

import com.ibm.json.java.JSONArray;

/**
 * A list of monitoring resources.
 */
public class BusResourceCollection
{
	private List<BusResource> resources = new ArrayList<BusResource>();

	public void addResource(BusResource resource)
	{
		resources.add(resource);
	}

	public JSONArray toJSON()
	{
		JSONArray ja = new JSONArray();
		for (BusResource r : resources)
			ja.add(r.toJSON());
		return ja;
	}
}
