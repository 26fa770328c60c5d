/*
 * AMCrew implements these by looking up the crew's WORKPERIOD row for the day. With no row, the
 * date methods return the given date and the hours method returns 0.
 */
package com.ibm.tivoli.maximo.amcrew.app;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of a crew (object AMCREW).
 */
public interface AMCrewRemote extends MboRemote
{
	public Date getCurrentShiftStartDate(Date date) throws MXException, RemoteException;

	/**
	 * A shift whose end is not after its start ends on the next day.
	 */
	public Date getCurrentShiftEndDate(Date date) throws MXException, RemoteException;

	public double getCurrentShiftHours(Date date) throws MXException, RemoteException;

	public MboRemote getValidContract(Date date) throws MXException, RemoteException;
}
