package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;

/**
 * The labor transactions (LABTRANS) of a work order and its tasks, shown as one list.
 */
public class ShowActualLaborSet extends ShowActualMboSet
{
	public ShowActualLaborSet(MboRemote owner) throws RemoteException
	{
		// The owner's LABTRANS rows, listed together as ShowActualLabor.
		super(owner, "ShowActualLabor", "LABTRANS");
	}
}
