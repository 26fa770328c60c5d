/*
 * Stand-in for the licence server's client (com.ibm.rcl.ibmratl), which no registry serves: one
 * licence entry of a feature (the licence file it comes from and the tokens it costs).
 */
package com.ibm.rcl.ibmratl;

/** A licence entry of a feature. */
public class FeatureInfo
{
	private final String licenseFile;
	private final int tokenCount;

	FeatureInfo(String licenseFile, int tokenCount)
	{
		this.licenseFile = licenseFile;
		this.tokenCount = tokenCount;
	}

	public String getLicenseFile()
	{
		return licenseFile;
	}

	public int getTokenCount()
	{
		return tokenCount;
	}
}
