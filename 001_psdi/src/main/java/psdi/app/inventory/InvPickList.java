package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXException;

/**
 * A pick list: reservations of a storeroom gathered to be picked together, with a status
 * (INVPICKSTATUS).
 */
public class InvPickList extends StatefulMbo
{
	public InvPickList(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	protected StatusHandler getStatusHandler()
	{
		// The status handler applies the base status rules with no pick-list checks of its own.
		return new StatusHandler(this);
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException
	{
		return null;
	}

	public String getStatusListName()
	{
		// Statuses are values of the INVPICKSTATUS list.
		return "INVPICKSTATUS";
	}
}
