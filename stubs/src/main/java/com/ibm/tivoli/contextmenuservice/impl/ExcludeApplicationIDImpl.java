/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: an application to leave
 * out of the launch entries.
 */
package com.ibm.tivoli.contextmenuservice.impl;

import com.ibm.tivoli.contextmenuservice.IExcludeApplicationID;

public class ExcludeApplicationIDImpl implements IExcludeApplicationID
{
	private String applicationID;
	private String indicator;

	public String getApplicationID()
	{
		return applicationID;
	}

	public void setApplicationID(String applicationID)
	{
		this.applicationID = applicationID;
	}

	public String getIndicator()
	{
		return indicator;
	}

	public void setIndicator(String indicator)
	{
		this.indicator = indicator;
	}
}
