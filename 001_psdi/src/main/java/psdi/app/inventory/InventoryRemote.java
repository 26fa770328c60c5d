package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of an item stocked in a storeroom.
 */
public interface InventoryRemote extends MboRemote
{
	/**
	 * The unit cost at which the item of this condition is issued, by the inventory's cost type.
	 */
	public abstract double getDefaultIssueCost(String conditionCode) throws MXException, RemoteException;

	/**
	 * The issue cost of the rotating asset's condition.
	 */
	public abstract double getDefaultIssueCost(MboRemote asset) throws MXException, RemoteException;

	/**
	 * The current balance less what hard reservations hold.
	 */
	public abstract double calculateAvailableQty() throws MXException, RemoteException;

	/**
	 * True when the storeroom stocks the item (CATEGORY STK).
	 */
	public abstract boolean isStocked() throws MXException, RemoteException;

	/**
	 * Makes the consignment fields editable only on a consignment item.
	 */
	public void setEditabilityFlags() throws MXException, RemoteException;
}
