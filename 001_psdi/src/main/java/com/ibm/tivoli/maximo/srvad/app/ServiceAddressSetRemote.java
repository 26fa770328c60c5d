/*
 * Exposes ServiceAddressSet's three operations to remote callers: the hierarchy test on the set's
 * owner, filling the holding address row, and creating a service address from a record.
 */
package com.ibm.tivoli.maximo.srvad.app;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.srvad.app.common.AddressableMbo;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of a set of service addresses.
 */
public interface ServiceAddressSetRemote extends MboSetRemote
{
	public boolean isSAHierarchySet() throws MXException, RemoteException;

	public void setAddressTempData(AddressableMbo addressable) throws MXException, RemoteException;

	/**
	 * The implementation validates the record before adding anything.
	 */
	public MboRemote createSAfromAddressableMbo(AddressableMbo addressable) throws MXException, RemoteException;
}
