package com.ibm.tivoli.maximo.amcrew.app;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of a labor position requirement on a crew (object AMCREWLAB).
 */
public interface AMCrewLabPosRemote extends MboRemote
{
	/**
	 * FldAMCrewLabPosRequirementStatus passes the crew's shift start and end on crewDate, computed
	 * by AMCrew.
	 */
	public void setRequirementStatus(String amcrew, String orgid, Date crewShiftStart, Date crewShiftEnd,
			Date crewDate) throws MXException, RemoteException;
}
