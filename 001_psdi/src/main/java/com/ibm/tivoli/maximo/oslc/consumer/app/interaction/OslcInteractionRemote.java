package com.ibm.tivoli.maximo.oslc.consumer.app.interaction;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An OSLC interaction: a resource type of a provider that an application of its own (APPNAME)
 * launches.
 */
public interface OslcInteractionRemote extends MboRemote
{
	/**
	 * null clears the presentation. The method name is spelled as the implementations spell it.
	 */
	public void setPresentataion(byte[] data) throws MXException, RemoteException;
}
