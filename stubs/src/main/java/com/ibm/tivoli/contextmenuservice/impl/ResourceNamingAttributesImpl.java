/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: the naming attributes of
 * a resource.
 */
package com.ibm.tivoli.contextmenuservice.impl;

import java.util.Map;

import com.ibm.tivoli.contextmenuservice.IResourceNamingAttributes;

public class ResourceNamingAttributesImpl implements IResourceNamingAttributes
{
	private final Map<String, String> attributes;

	public ResourceNamingAttributesImpl(Map<String, String> attributes)
	{
		this.attributes = attributes;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}
