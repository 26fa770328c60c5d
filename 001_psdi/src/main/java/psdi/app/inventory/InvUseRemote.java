package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of an inventory usage document: material issued, transferred or returned from a
 * storeroom, line by line.
 */
public interface InvUseRemote extends MboRemote
{
	/**
	 * Adds a line for the reservation (or other source record) to the document.
	 */
	public abstract MboRemote addInvUseLine(MboRemote source) throws MXException, RemoteException;

	/**
	 * True when the document's use type is ISSUE.
	 */
	public boolean isIssue() throws MXException, RemoteException;

	/**
	 * True when the document's use type is TRANSFER.
	 */
	public boolean isTransfer() throws MXException, RemoteException;

	/**
	 * Adds a line for each reservation chosen in the set.
	 */
	public void copyInvReserveSetForInvUse(MboSetRemote invReserveSet) throws MXException, RemoteException;

	/**
	 * Gives each line of the document a line of its shipment to the receiving site.
	 */
	public void setShipmentLines() throws MXException, RemoteException;
}
