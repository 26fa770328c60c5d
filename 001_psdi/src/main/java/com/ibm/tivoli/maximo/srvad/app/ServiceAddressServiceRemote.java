package com.ibm.tivoli.maximo.srvad.app;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * Remote interface of the service address service (SRVAD).
 */
public interface ServiceAddressServiceRemote extends AppServiceRemote
{
	/**
	 * Asked per record, since the setting belongs to the record's organization.
	 */
	public boolean isAddressDetailRequired(MboRemote mbo) throws MXException, RemoteException;
}
