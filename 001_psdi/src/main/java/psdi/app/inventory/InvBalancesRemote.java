package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of the balance of an item in one bin (and lot) of a storeroom.
 */
public interface InvBalancesRemote extends MboRemote
{
	public abstract double getCurrentBalance() throws MXException, RemoteException;

	public abstract double getPhysicalCount() throws MXException, RemoteException;
}
