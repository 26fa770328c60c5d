/*
 * Stand-in for the application server's admin client (com.ibm.websphere.management), which no
 * registry serves: the JMX calls that the server's callers make on a deployment manager.
 */
package com.ibm.websphere.management;

import java.io.IOException;
import java.util.Set;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.QueryExp;

/** A connection to the MBeans of an administrative server. */
public interface AdminClient
{
	/** The ObjectInstances of the MBeans that the name pattern and query select. */
	@SuppressWarnings("rawtypes")
	public Set queryMBeans(ObjectName name, QueryExp query) throws JMException, IOException;

	/** One attribute of one MBean. */
	public Object getAttribute(ObjectName name, String attribute) throws JMException, IOException;
}
