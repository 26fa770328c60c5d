package com.ibm.tivoli.maximo.srvad.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The service address of a work order (object WOSERVICEADDRESS): where the work is done, taken
 * from a service address, the asset or the location, or entered on the work order.
 */
public class WOServiceAddress extends Mbo
{
	public WOServiceAddress(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * True when the address has been changed since it was read.
	 */
	public boolean isAddressChanged()
	{
		// Any modified attribute counts, not only the address fields.
		return isModified();
	}
}
