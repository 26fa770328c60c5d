package com.ibm.tivoli.maximo.srvad.app.common;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A record that has a service address (an asset, a location, a work order, a ticket).
 */
public interface AddressableMbo extends MboRemote
{
	public boolean hasServiceAddress() throws MXException, RemoteException;

	/**
	 * The service address record that belongs to this record.
	 */
	public MboRemote getServiceAddress() throws MXException, RemoteException;
}
