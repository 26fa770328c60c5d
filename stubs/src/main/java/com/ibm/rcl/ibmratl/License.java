/*
 * Stand-in for the licence server's client (com.ibm.rcl.ibmratl), which no registry serves and
 * whose server can't be had: one feature's licence for one user. A checkout is always refused.
 */
package com.ibm.rcl.ibmratl;

/** A feature's licence for a user. */
public class License
{
	private final String featureName;
	private final String userName;

	License(String featureName, String userName)
	{
		this.featureName = featureName;
		this.userName = userName;
	}

	/** Checks the licence out: always refused, the server has no licence to give. */
	public void Out_Name() throws LicenseNotAvailableException
	{
		throw new LicenseNotAvailableException("No licence of feature " + featureName + " is available for user " + userName);
	}

	/** Checks the licence in: none is ever out, so nothing is released. */
	public void In_Name()
	{
	}
}
