package com.ibm.tivoli.maximo.amcrew.app;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The crews of a where clause; when crews are assigned from it, the set keeps the user's work
 * date their shifts are reckoned on.
 */
public class AMCrewSet extends MboSet
{
	/**
	 * Null until set; FldAMCrewLabPosRequirementStatus then uses the server date. Every crew in
	 * this set shares it.
	 */
	private Date clientWorkDate = null;

	public AMCrewSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new AMCrew(ms);
	}

	public Date getClientWorkDate()
	{
		return clientWorkDate;
	}

	public void setClientWorkDate(Date date)
	{
		clientWorkDate = date;
	}
}
