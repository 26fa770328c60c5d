/*
 * The rows of this non-persistent set stay in memory, and getMboInstance builds each one as an
 * AMCrewLabUnRestricted.
 */
package com.ibm.tivoli.maximo.amcrew.app.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The rows of a crew labor change dialog.
 */
public class AMCrewLabUnRestrictedSet extends NonPersistentMboSet
{
	public AMCrewLabUnRestrictedSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * This factory fixes the row class; returning a plain Mbo would drop that class's behaviour.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new AMCrewLabUnRestricted(ms);
	}
}
