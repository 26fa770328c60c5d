package com.ibm.tivoli.maximo.amcrew.app.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.util.MXException;

/**
 * The day's crew reassignment (object DAILYCREWREASSIGN): the crew, the date (CURRENTDATE) and
 * the dialog (DIALOGID: addpermlabor, addtemplabor, rempermlabor, remtemplabor) whose labor
 * changes it holds.
 */
public class DailyCrewReassign extends NonPersistentMbo
{
	public DailyCrewReassign(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public String getDialogID() throws MXException, RemoteException
	{
		// Read from DIALOGID on each call; nothing is cached on the object.
		return getString("dialogid");
	}
}
