/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: a kind of launch entry.
 */
package com.ibm.tivoli.contextmenuservice.impl;

import com.ibm.tivoli.contextmenuservice.ILaunchType;

public class LaunchTypeImpl implements ILaunchType
{
	private String launchType;

	public String getLaunchType()
	{
		return launchType;
	}

	public void setLaunchType(String launchType)
	{
		this.launchType = launchType;
	}
}
