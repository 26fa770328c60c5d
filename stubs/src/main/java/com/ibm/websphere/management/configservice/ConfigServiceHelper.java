/*
 * Stand-in for the application server's configuration helper (com.ibm.websphere.management),
 * which no registry serves.
 */
package com.ibm.websphere.management.configservice;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/** Builds the names that select configuration objects. */
public class ConfigServiceHelper
{
	/**
	 * A pattern selecting the configuration objects of one type, with the name key of the
	 * given object when there is one.
	 */
	public static ObjectName createObjectName(ObjectName configObject, String type) throws MalformedObjectNameException
	{
		String name = configObject == null ? null : configObject.getKeyProperty("name");
		return new ObjectName("WebSphere:type=" + type + (name == null ? "" : ",name=" + name) + ",*");
	}
}
