/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: one launch entry of the
 * context menu.
 */
package com.ibm.tivoli.contextmenuservice;

/** A launch entry: a named link to another application. */
public interface ILaunchEntry
{
	public String getUniqueName();

	public String getDisplayName();

	/** The name of the browser window the entry opens in, or "" for none. */
	public String getBrowserWindowId();

	/** The URL as registered, with its substitution variables unresolved. */
	public String getApplicationURLAsRegistered();

	/** The URL with its substitution variables resolved, or null when not resolved. */
	public String getApplicationURL();
}
