/*
 * Stand-in for the licence server's client (com.ibm.rcl.ibmratl), which no registry serves and
 * whose server can't be had. It stands for a licence server that holds no licence: every checkout
 * is refused, whatever the feature, user, licence path or setting.
 */
package com.ibm.rcl.ibmratl;

/** Makes the licence control and the licences of the licence server client. */
public class LicenseControlFactory
{
	/** Whether settings kept outside the licence path are read: none is, and no setting grants a licence. */
	public static void ignoreRegistrySettings(boolean ignore)
	{
	}

	/** The control for the licence server(s) that the path names. */
	public static LicenseControl getLicenseControl(String licensePath)
	{
		return new LicenseControl(licensePath);
	}

	/**
	 * A licence of a feature for a user, to be checked out and in. The queue, version, count and
	 * flag arguments don't change the answer: the server has no licence to give.
	 */
	public static License newLicense(String featureName, String userName, String queue, int version, int count, int flags,
			int[] expiryDays)
	{
		return new License(featureName, userName);
	}
}
