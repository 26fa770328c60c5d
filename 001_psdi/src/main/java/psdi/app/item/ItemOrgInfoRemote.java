package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

/**
 * Remote view of an item's record in one organization. The check methods tell whether records of
 * the organization still use the item.
 */
public interface ItemOrgInfoRemote extends StatefulMboRemote
{
	public abstract boolean checkWOExists() throws MXException, RemoteException;

	public abstract boolean checkJPExists() throws MXException, RemoteException;

	public abstract boolean checkMRExists() throws MXException, RemoteException;

	public abstract boolean checkPRExists() throws MXException, RemoteException;

	public abstract boolean checkPOExists() throws MXException, RemoteException;

	public abstract boolean checkContractExists() throws MXException, RemoteException;

	/**
	 * True when any site of the organization has a balance record for the item, whatever its
	 * quantity.
	 */
	public abstract boolean checkInvBalancesExists() throws MXException, RemoteException;

	/**
	 * True when a configuration item uses the item, in any organization.
	 */
	public abstract boolean checkCIExists() throws MXException, RemoteException;

	/**
	 * True when the item has an assembly structure (ITEMSTRUCT rows under it).
	 */
	public abstract boolean checkIASExists() throws MXException, RemoteException;
}
