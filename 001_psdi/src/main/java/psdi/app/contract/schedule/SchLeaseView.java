package psdi.app.contract.schedule;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A lease contract as its payment schedule shows it: its lease rate factor turns the periodic
 * payment of a schedule line into the line's cost.
 */
public class SchLeaseView extends Mbo implements SchLeaseViewRemote
{
	/**
	 * Adds no logic beyond the plain Mbo.
	 */
	public SchLeaseView(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
