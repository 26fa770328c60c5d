package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of a set of storeroom inventory records that can be filtered by attribute values.
 */
public interface InventorySetRemote extends MboSetRemote
{
	/**
	 * Narrows the set to the records whose attributes equal the values.
	 */
	public abstract void getCustomInventorySet(String[] attributes, String[] values) throws MXException, RemoteException;

	/**
	 * Keeps the balances set counted for the records of this set (physical count).
	 */
	public abstract void setInvbalancesSet(MboSetRemote invBalancesSet) throws MXException, RemoteException;
}
