/*
 * Stand-in for the application server's admin service (com.ibm.websphere.management), which no
 * registry serves.
 */
package com.ibm.websphere.management;

import javax.management.JMException;

/** The administrative service of the running server. */
public interface AdminService
{
	/** A client of the cell's deployment manager, when the server belongs to one. */
	public AdminClient getDeploymentManagerAdminClient() throws JMException;
}
