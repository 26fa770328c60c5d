package com.ibm.tivoli.maximo.amcrew.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.util.MXException;

/**
 * The criteria of a crew search for an assignment (object ASSIGNCREW): dates, crew type,
 * vendor, crew work group, organization and site, and whether assigned crews are wanted.
 */
public class AssignCrew extends NonPersistentMbo
{
	/**
	 * Starts true, so the first getCrewSet ignores the dates. Nothing in this class clears it.
	 */
	private boolean firstTimeThrough = true;

	public AssignCrew(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Takes the organization and site from the owning assignment or work order.
	 */
	public void add() throws MXException, RemoteException
	{
		MboRemote owner = getOwner();
		// Without an owner, orgid and siteid stay empty, and the crew search then matches no
		// organization.
		if (owner != null)
		{
			setValue("orgid", owner.getString("orgid"), 11L);
			setValue("siteid", owner.getString("siteid"), 11L);
		}
	}

	/**
	 * True until the criteria have been entered once; the dates do not narrow the crews before.
	 */
	public boolean isFirstTimeThrough()
	{
		return firstTimeThrough;
	}

	public void setFirstTimeThrough(boolean firstTimeThrough)
	{
		this.firstTimeThrough = firstTimeThrough;
	}
}
