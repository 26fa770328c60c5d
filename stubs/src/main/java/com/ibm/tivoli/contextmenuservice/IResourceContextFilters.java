/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: the context (attribute
 * to value) of the resource that menu entries are asked for.
 */
package com.ibm.tivoli.contextmenuservice;

import java.util.Map;

/** The context filters of a resource: attribute name to value. */
public interface IResourceContextFilters
{
	public Map<String, String> getFilters();
}
