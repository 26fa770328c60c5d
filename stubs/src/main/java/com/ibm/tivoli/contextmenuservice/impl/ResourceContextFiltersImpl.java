/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: the context filters of a
 * resource.
 */
package com.ibm.tivoli.contextmenuservice.impl;

import java.util.Map;

import com.ibm.tivoli.contextmenuservice.IResourceContextFilters;

public class ResourceContextFiltersImpl implements IResourceContextFilters
{
	private final Map<String, String> filters;

	public ResourceContextFiltersImpl(Map<String, String> filters)
	{
		this.filters = filters;
	}

	public Map<String, String> getFilters()
	{
		return filters;
	}
}
