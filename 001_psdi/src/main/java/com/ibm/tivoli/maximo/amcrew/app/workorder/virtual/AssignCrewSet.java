package com.ibm.tivoli.maximo.amcrew.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The crew search of an assignment: its one row holds the criteria, and getCrewSet gives the
 * crews (AMCREW) that meet them.
 */
public class AssignCrewSet extends NonPersistentMboSet implements AssignCrewSetRemote
{
	private boolean refresh = false;
	private MboSetRemote crewSet = null;

	public AssignCrewSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new AssignCrew(ms);
	}

	/**
	 * When set, the next getCrewSet fetches the crews again from the current criteria.
	 */
	public void setRefresh(boolean refresh)
	{
		this.refresh = refresh;
	}

	/**
	 * The crews of the criteria's organization (and site's), narrowed by each criterion that is
	 * given: crew type, vendor and crew work group. Once the dates have been entered, crews
	 * with an assignment scheduled between them are left out unless assigned crews are asked for.
	 */
	public MboSetRemote getCrewSet() throws MXException, RemoteException
	{
		AssignCrew crit = (AssignCrew) getMbo(0);
		// Null until the criteria row exists.
		if (crit == null)
			return null;
		// Criteria changed without setRefresh(true) still return the crews fetched earlier.
		if (crewSet != null && !refresh)
			return crewSet;

		StringBuilder where = new StringBuilder("orgid = :orgid");
		String[] optional = { "amcrewtype", "vendor", "crewworkgroup" };
		for (String attr : optional)
		{
			// Each given attribute is bound by name. Example: vendor alone gives "orgid = :orgid
			// and vendor = :vendor".
			if (!crit.isNull(attr))
				where.append(" and ").append(attr).append(" = :").append(attr);
		}
		// Crews are excluded only when both dates are given. Both bounds are inclusive.
		if (!crit.isFirstTimeThrough() && !crit.getBoolean("assigned") && !crit.isNull("fromdate")
				&& !crit.isNull("todate"))
		{
			where.append(" and not exists (select 1 from assignment a where a.amcrew = amcrew.amcrew"
					+ " and a.orgid = amcrew.orgid and a.scheduledate >= :fromdate and a.scheduledate <= :todate)");
		}
		SqlFormat sqf = new SqlFormat((MboRemote) crit, where.toString());
		crewSet = crit.getMboSet("$ASSIGNCREW_AMCREW", "AMCREW", sqf.format());
		// Runs the query again with the new where clause.
		crewSet.reset();
		// Cleared, so later calls reuse this set until the flag is set again.
		refresh = false;
		return crewSet;
	}
}
