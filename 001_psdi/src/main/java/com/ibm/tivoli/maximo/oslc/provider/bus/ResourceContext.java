package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.util.List;

/**
 * Where a monitoring request stands: the path below the resource's name.
 */
public class ResourceContext
{
	private List<String> path;

	public ResourceContext(List<String> path)
	{
		// The list is kept as given, not copied.
		this.path = path;
	}

	public List<String> getPath()
	{
		return path;
	}
}
