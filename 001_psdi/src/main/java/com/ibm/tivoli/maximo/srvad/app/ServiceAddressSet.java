package com.ibm.tivoli.maximo.srvad.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A set of service addresses.
 */
public class ServiceAddressSet extends MboSet implements ServiceAddressSetRemote
{
	public ServiceAddressSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new ServiceAddress(ms);
	}

	/**
	 * True when the set holds the addresses under another service address (its owner), a level
	 * of an address hierarchy.
	 */
	public boolean isSAHierarchySet() throws MXException, RemoteException
	{
		MboRemote owner = getOwner();
		return owner instanceof ServiceAddressRemote;
	}
}
