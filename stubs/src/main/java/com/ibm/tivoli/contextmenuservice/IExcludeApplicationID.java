/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: an application whose
 * launch entries are left out, with its indicator.
 */
package com.ibm.tivoli.contextmenuservice;

/** An application to leave out of the launch entries. */
public interface IExcludeApplicationID
{
	public String getApplicationID();

	public String getIndicator();
}
