/*
 * Makes each record of this set an LBSLocation, so its members offer setLBSValues for recording a
 * reported position.
 */
package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Reported positions of labor and crews.
 */
public class LBSLocationSet extends MboSet
{
	public LBSLocationSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * The set's factory for the records it holds.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new LBSLocation(ms);
	}
}
