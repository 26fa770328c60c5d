/*
 * Stand-in for the application server's configuration service client
 * (com.ibm.websphere.management), which no registry serves: it reads the configuration objects
 * that an admin client exposes as MBeans named "WebSphere:type=<Type>,name=<name>,<scope>=...".
 */
package com.ibm.websphere.management.configservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.JMException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;

/** A ConfigService over the MBeans of an AdminClient. */
public class ConfigServiceProxy implements ConfigService
{
	private final AdminClient client;

	public ConfigServiceProxy(AdminClient client)
	{
		this.client = client;
	}

	public ObjectName[] resolve(Session session, String containmentPath) throws JMException, IOException
	{
		// The last "Type=name" step of the path names the object.
		String[] steps = containmentPath.split(":");
		String[] step = steps[steps.length - 1].split("=", 2);
		return query(new ObjectName("WebSphere:type=" + step[0] + ",name=" + ObjectName.quote(step[1]) + ",*"), null);
	}

	public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
			throws JMException, IOException
	{
		String name = pattern.getCanonicalName();
		if (scope != null && scope.getKeyProperty("type") != null)
		{
			// Objects under a scope carry the scope's name under its type's key: node=node1.
			name = name.substring(0, name.length() - 1) + scope.getKeyProperty("type").toLowerCase() + "="
					+ scope.getKeyProperty("name") + ",*";
		}
		return query(new ObjectName(name), query);
	}

	public Object getAttribute(Session session, ObjectName configObject, String attribute) throws JMException, IOException
	{
		return client.getAttribute(configObject, attribute);
	}

	private ObjectName[] query(ObjectName pattern, QueryExp query) throws JMException, IOException
	{
		List<ObjectName> names = new ArrayList<ObjectName>();
		for (Object o : client.queryMBeans(pattern, query))
			names.add(((ObjectInstance) o).getObjectName());
		return names.toArray(new ObjectName[names.size()]);
	}
}
