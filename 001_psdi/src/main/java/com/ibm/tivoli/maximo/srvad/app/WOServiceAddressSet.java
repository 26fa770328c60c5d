/*
 * Builds each row of a work order's service address set as a WOServiceAddress.
 */
package com.ibm.tivoli.maximo.srvad.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The service addresses of work orders.
 */
public class WOServiceAddressSet extends MboSet
{
	public WOServiceAddressSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * Changing the returned class changes every row this set creates.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new WOServiceAddress(ms);
	}
}
