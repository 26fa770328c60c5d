/*
 * Stand-in for the application server's configuration session (com.ibm.websphere.management),
 * which no registry serves: the handle that configuration service calls are made under.
 */
package com.ibm.websphere.management;

/** A configuration session. */
public class Session
{
	public Session()
	{
	}
}
