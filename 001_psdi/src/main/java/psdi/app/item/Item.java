package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * An item of an item set. Whether it is a kit, rotating, lot tracked or condition enabled decides
 * how it is stocked; those flags may change only while no storeroom stocks it.
 */
public class Item extends Mbo implements ItemRemote
{
	private boolean rollDown = false;

	public Item(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public boolean isRotating() throws MXException, RemoteException
	{
		return getBoolean("rotating");
	}

	public boolean isKit() throws MXException, RemoteException
	{
		return getBoolean("iskit");
	}

	public boolean isLotted() throws MXException, RemoteException
	{
		return getTranslator().toInternalString("LOTTYPE", getString("lottype"), this).equalsIgnoreCase("LOT");
	}

	public boolean isConditionEnabled() throws MXException, RemoteException
	{
		return getBoolean("conditionenabled");
	}

	public boolean isObsolete() throws MXException, RemoteException
	{
		return getTranslator().toInternalString("ITEMSTATUS", getString("status"), this).equalsIgnoreCase("OBSOLETE");
	}

	/**
	 * True while the item passes its own status change down to its organization records, which
	 * then skip their own transition rules.
	 */
	public boolean isRollDown()
	{
		return rollDown;
	}

	/**
	 * Refuses to make a stocked item a kit, or a kit a plain item.
	 */
	public void canToggleIsKit() throws MXException, RemoteException
	{
		// An INVENTORY record in any storeroom blocks the change.
		if (!getMboSet("INVENTORY").isEmpty())
			throw new MXApplicationException("item", "cannotToggleKit", new Object[] { getString("itemnum") });
	}

	/**
	 * Refuses to change whether a stocked item is rotating.
	 */
	public void canToggleRotating() throws MXException, RemoteException
	{
		if (!getMboSet("INVENTORY").isEmpty())
			throw new MXApplicationException("item", "cannotToggleRotating", new Object[] { getString("itemnum") });
	}

	/**
	 * A kit is costed at the average cost of its parts, so it may become a kit only where it is
	 * stocked at average cost.
	 */
	public void checkKitCostType(boolean isKit) throws MXException, RemoteException
	{
		if (!isKit)
			return;
		// All external values of AVERAGE are listed, so inventory stored under any of them counts
		// as average.
		String average = getTranslator().toExternalList("COSTTYPE", "AVERAGE", this);
		// A single inventory record with another cost type blocks making the item a kit.
		if (!getMboSet("$kitcosttype", "INVENTORY", "itemnum = :itemnum and itemsetid = :itemsetid and costtype not in (" + average + ")").isEmpty())
			throw new MXApplicationException("item", "kitCostType", new Object[] { getString("itemnum") });
	}

	/**
	 * A kit is neither rotating, lot tracked nor condition enabled.
	 */
	public void setKitRelatedInfo() throws MXException, RemoteException
	{
		boolean kit = isKit();
		if (kit)
		{
			// The flags are cleared before they become read-only; NOACCESSCHECK lets them be set
			// even if they are already read-only.
			setValue("rotating", false, MboConstants.NOACCESSCHECK);
			setValue("conditionenabled", false, MboConstants.NOACCESSCHECK);
		}
		// When the item stops being a kit, the fields become editable again, but their earlier
		// values are not brought back.
		setFieldFlag(new String[] { "rotating", "lottype", "conditionenabled" }, MboConstants.READONLY, kit);
	}

	/**
	 * A lot tracked item cannot be a kit.
	 */
	public void setLotTypeRelatedInfo() throws MXException, RemoteException
	{
		boolean lotted = isLotted();
		if (lotted)
			setValue("iskit", false, MboConstants.NOACCESSCHECK);
		// ISKIT becomes editable again as soon as the item is no longer lot tracked.
		setFieldFlag("iskit", MboConstants.READONLY, lotted);
	}
}
