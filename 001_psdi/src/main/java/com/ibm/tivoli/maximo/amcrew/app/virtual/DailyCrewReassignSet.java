/*
 * The rows of this non-persistent set stay in memory, and each is a DailyCrewReassign, whose
 * getDialogID reads the DIALOGID attribute.
 */
package com.ibm.tivoli.maximo.amcrew.app.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The day's crew reassignments.
 */
public class DailyCrewReassignSet extends NonPersistentMboSet
{
	public DailyCrewReassignSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * This factory fixes the row class, so callers can cast rows to DailyCrewReassign.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new DailyCrewReassign(ms);
	}
}
