package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.app.common.TransactionGLMerger;
import psdi.app.inventory.InventoryRemote;
import psdi.app.site.SiteServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * A line of a material request.
 */
public class MRLine extends Mbo implements MRLineRemote
{
	/**
	 * The request that owns the line; a line fetched on its own finds it by its relationship MR
	 * (null for a new line added on its own).
	 */
	MR owner = null;

	public MRLine(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public void init() throws MXException
	{
		super.init();
		// The MR owning the set comes first. A line fetched alone finds its MR through the MR
		// relationship, but a new line can't yet.
		if (getOwner() instanceof MR)
			owner = (MR) getOwner();
		else if (!toBeAdded())
		{
			try
			{
				// If this lookup throws a RemoteException, owner stays null.
				owner = (MR) getMboSet("MR").getMbo(0);
			}
			catch (RemoteException e)
			{
			}
		}
	}

	/**
	 * A new line takes the number after its request's last, the item set of its organization and
	 * the work order of its request (which FldMRWonum gives to the lines there are when it is set).
	 */
	public void add() throws MXException, RemoteException
	{
		super.add();
		setValue("mrlinenum", (int) getThisMboSet().max("mrlinenum") + 1, 11L);
		String itemSet = ((SiteServiceRemote) MXServer.getMXServer().lookup("SITE")).getItemSetIdForOrg(getUserInfo(), getString("orgid"));
		// The item set stays unset when the organization has none.
		if (itemSet != null)
			setValue("itemsetid", itemSet, 11L);
		// Only a line added under its MR takes the request's work order.
		if (getOwner() instanceof MR)
			setValue("wonum", getOwner().getString("wonum"), 11L);
	}

	public String getInternalLineType() throws MXException, RemoteException
	{
		// Returns the internal value, so comparisons hold whichever LINETYPE synonym is shown.
		return getTranslator().toInternalString("LINETYPE", getString("linetype"), this);
	}

	/**
	 * Clears the values that came from the line's former item.
	 */
	public void setNullValuesToSomeMRLineAttributes() throws MXException, RemoteException
	{
		// These values belong to the former item; if left set, they would describe the wrong item.
		String[] itemValues = { "commoditygroup", "commodity", "unitcost", "linecost", "directreq" };
		for (String attribute : itemValues)
			setValueNull(attribute, 11L);
	}

	/**
	 * A line whose item no storeroom stocks (no inventory record given) is a direct request, to be
	 * ordered from a vendor.
	 */
	public void calcDirectReq(InventoryRemote inventory) throws MXException, RemoteException
	{
		// A line with an inventory record is not direct. A direct line keeps no storeroom.
		setValue("directreq", inventory == null, 11L);
		if (inventory == null)
		{
			setValueNull("storeloc", 11L);
			setValueNull("storelocsite", 11L);
		}
	}

	/**
	 * The unit cost of the item: the storeroom's issue cost when the line has a storeroom, else
	 * the last cost of the item's vendor records; the line cost follows the quantity.
	 */
	public void calculateUnitCost() throws MXException, RemoteException
	{
		double unitCost = 0;
		// With no storeroom, or no INVENTORY row in it, the cost comes from the vendor records
		// instead.
		MboRemote inventory = isNull("storeloc") ? null : getMboSet("INVENTORY").getMbo(0);
		if (inventory != null)
			unitCost = ((InventoryRemote) inventory).getDefaultIssueCost(getString("conditioncode"));
		else
		{
			// The first vendor row with a last cost is used. If there is none, the unit cost stays
			// 0.
			MboRemote invVendor = getMboSet("$mrlineinvvendor", "INVVENDOR", "itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid and lastcost is not null").getMbo(0);
			if (invVendor != null)
				unitCost = invVendor.getDouble("lastcost");
		}
		setValue("unitcost", unitCost, 11L);
		// Line cost is unit cost times quantity, e.g. 12.5 × 4 = 50.
		setValue("linecost", MXMath.multiply(unitCost, getDouble("qty")), 11L);
	}

	/**
	 * The GL debit account of the line, from its work order, asset, location and item.
	 */
	public void updateGlAccount() throws MXException, RemoteException
	{
		// Unlike the request's account, the line's account also draws on item, item set and
		// storeroom.
		TransactionGLMerger glm = new TransactionGLMerger(this);
		glm.setWonum(getString("wonum"));
		glm.setAssetnum(getString("assetnum"));
		glm.setLocation(getString("location"));
		glm.setItem(getString("itemnum"));
		glm.setItemSetID(getString("itemsetid"));
		glm.setStoreLoc(getString("storeloc"));
		setValue("gldebitacct", glm.getMergedDebitGLAccount(), 11L);
	}

	public void setInvReserveReference(MboRemote invReserve) throws MXException, RemoteException
	{
		// Only the reservation's REQUESTNUM is copied to the line.
		setValue("requestnum", invReserve.getString("requestnum"), 11L);
	}
}
