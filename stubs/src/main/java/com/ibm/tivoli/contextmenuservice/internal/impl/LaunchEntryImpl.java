/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: a launch entry, with the
 * entries grouped under it.
 */
package com.ibm.tivoli.contextmenuservice.internal.impl;

import java.util.ArrayList;
import java.util.List;

import com.ibm.tivoli.contextmenuservice.ILaunchEntry;

public class LaunchEntryImpl implements ILaunchEntry
{
	private final String uniqueName;
	private final String displayName;
	private final String browserWindowId;
	private final String applicationURLAsRegistered;
	private final String applicationURL;
	private final List<ILaunchEntry> launchEntries = new ArrayList<ILaunchEntry>();

	public LaunchEntryImpl(String uniqueName, String displayName, String browserWindowId, String applicationURLAsRegistered,
			String applicationURL)
	{
		this.uniqueName = uniqueName;
		this.displayName = displayName;
		this.browserWindowId = browserWindowId == null ? "" : browserWindowId;
		this.applicationURLAsRegistered = applicationURLAsRegistered;
		this.applicationURL = applicationURL;
	}

	public String getUniqueName()
	{
		return uniqueName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getBrowserWindowId()
	{
		return browserWindowId;
	}

	public String getApplicationURLAsRegistered()
	{
		return applicationURLAsRegistered;
	}

	public String getApplicationURL()
	{
		return applicationURL;
	}

	/** The entries grouped under this one (a submenu), possibly none. */
	public List<ILaunchEntry> getLaunchEntries()
	{
		return launchEntries;
	}
}
