package psdi.app.signature;

import java.io.Serializable;

/**
 * What the server keeps of an app (MAXAPPS): its type and whether its records are locked while
 * a user edits them.
 * <p>
 * Written by part G for the dynamic toolbar; it belongs to part E3, which completes it.
 */
public class MaxAppsInfo implements Serializable
{
	private String app;
	private String appType;
	private boolean lockEnabled;

	public MaxAppsInfo(String app, String appType, boolean lockEnabled)
	{
		this.app = app;
		this.appType = appType;
		this.lockEnabled = lockEnabled;
	}

	public String getApp()
	{
		return app;
	}

	public String getAppType()
	{
		return appType;
	}

	public boolean isLockEnabled()
	{
		return lockEnabled;
	}
}
