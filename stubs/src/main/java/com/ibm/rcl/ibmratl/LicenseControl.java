/*
 * Stand-in for the licence server's client (com.ibm.rcl.ibmratl), which no registry serves and
 * whose server can't be had: the control over the connection to a licence server that holds no
 * licence.
 */
package com.ibm.rcl.ibmratl;

/** The client's connection to the licence server. */
public class LicenseControl
{
	private String licensePath;

	LicenseControl(String licensePath)
	{
		this.licensePath = licensePath;
	}

	public void setLicensePath(String licensePath)
	{
		this.licensePath = licensePath;
	}

	/** The caller sends the heartbeats (doHeartbeat) itself; this client sends none of its own. */
	public void useManualHeartbeats()
	{
	}

	/** Renews the licences held; none is ever held, so there is nothing to renew: 0. */
	public int doHeartbeat()
	{
		return 0;
	}

	/** The licence entries of a feature: the server holds none. */
	public FeatureInfo[] getFeatureUserInfo(String featureName)
	{
		return new FeatureInfo[0];
	}
}
