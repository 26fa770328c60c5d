/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: the kind of launch
 * (such as WEB_URL) that menu entries are asked for.
 */
package com.ibm.tivoli.contextmenuservice;

/** A kind of launch entry. */
public interface ILaunchType
{
	public String getLaunchType();
}
