package com.ibm.tivoli.maximo.amcrew.app;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * The requirement status of a crew labor position: worked out, when the position is read,
 * from the labor assigned to it over the crew's shift on the crew set's work date (today
 * unless the set was given one).
 */
public class FldAMCrewLabPosRequirementStatus extends MboValueAdapter
{
	public FldAMCrewLabPosRequirementStatus(MboValue mbv)
	{
		super(mbv);
	}

	public void initValue() throws MXException, RemoteException
	{
		AMCrewLabPos position = (AMCrewLabPos) getMboValue().getMbo();
		MboRemote owner = position.getOwner();
		// Nothing is worked out when the position does not ask for it, is not read under a crew,
		// or is still being added.
		if (!position.initrequirementstatus || !(owner instanceof AMCrew) || position.toBeAdded())
			return;
		AMCrew crew = (AMCrew) owner;
		// Expects the crew's set to be an AMCrewSet; any other set throws ClassCastException.
		Date workDate = ((AMCrewSet) crew.getThisMboSet()).getClientWorkDate();
		// The time of day is dropped, so the shift is looked up by day.
		Date crewDate = MXFormat.getDateOnly(workDate != null ? workDate : MXServer.getMXServer().getDate());
		position.setRequirementStatus(crew.getString("amcrew"), crew.getString("orgid"),
				crew.getCurrentShiftStartDate(crewDate), crew.getCurrentShiftEndDate(crewDate), crewDate);
	}
}
