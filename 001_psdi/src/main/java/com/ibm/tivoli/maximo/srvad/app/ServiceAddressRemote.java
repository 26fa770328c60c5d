package com.ibm.tivoli.maximo.srvad.app;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.map.interfaces.GISable;

import psdi.util.MXException;

/**
 * Remote interface of a service address (object SERVICEADDRESS).
 */
public interface ServiceAddressRemote extends GISable
{
	/**
	 * The only method added here; the map's methods come from GISable.
	 */
	public void makeSAParent() throws MXException, RemoteException;
}
