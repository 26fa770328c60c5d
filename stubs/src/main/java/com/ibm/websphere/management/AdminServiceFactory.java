/*
 * Stand-in for the application server's admin service factory (com.ibm.websphere.management),
 * which no registry serves. This server runs alone, with no deployment manager, so the admin
 * service it hands out has no deployment manager to connect to.
 */
package com.ibm.websphere.management;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;

/** Gives the admin service of this server. */
public class AdminServiceFactory
{
	private static final AdminService LONE_SERVER = new AdminService()
	{
		public AdminClient getDeploymentManagerAdminClient() throws JMException
		{
			throw new InstanceNotFoundException("This server runs alone: it has no deployment manager.");
		}
	};

	public static AdminService getAdminService()
	{
		return LONE_SERVER;
	}
}
