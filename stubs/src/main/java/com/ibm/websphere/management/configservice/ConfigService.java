/*
 * Stand-in for the application server's configuration service (com.ibm.websphere.management),
 * which no registry serves: the lookups that the server's callers make on it.
 */
package com.ibm.websphere.management.configservice;

import java.io.IOException;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.Session;

/** Reads configuration objects (cells, nodes, servers, end points) of an administrative server. */
public interface ConfigService
{
	/** The configuration objects that a containment path such as "Node=node1" names. */
	public ObjectName[] resolve(Session session, String containmentPath) throws JMException, IOException;

	/** The configuration objects under scope that the pattern (see ConfigServiceHelper) selects. */
	public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
			throws JMException, IOException;

	/** One attribute of a configuration object. */
	public Object getAttribute(Session session, ObjectName configObject, String attribute) throws JMException, IOException;
}
