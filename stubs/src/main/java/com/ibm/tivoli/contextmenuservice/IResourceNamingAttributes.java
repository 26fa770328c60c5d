/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: the attributes (name to
 * value) that name the resource that menu entries are asked for.
 */
package com.ibm.tivoli.contextmenuservice;

import java.util.Map;

/** The naming attributes of a resource: attribute name to value. */
public interface IResourceNamingAttributes
{
	public Map<String, String> getAttributes();
}
