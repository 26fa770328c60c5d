package com.ibm.tivoli.maximo.skd.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * The dialog of a scheduler project's action on the work orders selected in the project (the
 * unique ids of the request's "selection" and its "objectname", as the project's actions are sent
 * with them): its records are those work orders, a value entered in the dialog is set on each of
 * them, and OK saves them.
 */
public class SKDSelectedWorkBean extends DataBean
{
	private MboSetRemote selected;

	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		// The set is built once per bean; later calls return it even if the request parameters
		// change.
		if (selected != null)
		{
			return selected;
		}
		String selection = clientSession.getRequestParameter("selection");
		String objectname = clientSession.getRequestParameter("objectname");
		// The selection carries one delimiter at each end, for example "[12, 15]". Missing
		// parameters, or nothing between the delimiters, fall back to the default set.
		if (WebClientRuntime.isNull(selection) || WebClientRuntime.isNull(objectname)
				|| selection.substring(1, selection.length() - 1).trim().length() == 0)
		{
			return super.getMboSetRemote();
		}
		MboSetRemote set = getMXSession().getMboSet(objectname);
		String[] ids = selection.substring(1, selection.length() - 1).split(",");
		StringBuilder where = new StringBuilder(set.getMboSetInfo().getUniqueIDName() + " in (");
		// For the ids 12 and 15 this builds "<unique id attribute> in (:1, :2)", with parameters
		// numbered from 1.
		for (int i = 1; i <= ids.length; i++)
		{
			where.append(i > 1 ? ", :" : ":").append(i);
		}
		SqlFormat sqf = new SqlFormat(set.getUserInfo(), where.append(")").toString());
		for (int i = 1; i <= ids.length; i++)
		{
			// Every id must parse as a long, otherwise a NumberFormatException is thrown.
			sqf.setLong(i, Long.parseLong(ids[i - 1].trim()));
		}
		set.setWhere(sqf.format());
		set.reset();
		selected = set;
		return set;
	}

	public void setValue(String attribute, String value, long flags) throws MXException
	{
		try
		{
			// Sets the value on every loaded row, then fires a single change event after all of
			// them.
			for (int row = 0; getMbo(row) != null; row++)
			{
				getMbo(row).setValue(attribute, value, flags);
			}
			fireDataChangedEvent();
		}
		catch (RemoteException e)
		{
			throw new psdi.util.MXSystemException("system", "remoteexception", e);
		}
	}

	public int execute() throws MXException, RemoteException
	{
		MboRemote first = getMbo(0);
		if (first != null)
		{
			// All rows share one set, so saving the first row's set saves them all. An empty
			// dialog saves nothing.
			first.getThisMboSet().save();
		}
		return EVENT_HANDLED;
	}
}
