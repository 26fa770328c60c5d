package psdi.app.common.purchasing;

import java.rmi.RemoteException;

import psdi.app.site.SiteServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Base of the purchasing lines (PO and PR lines): values taken from the item's vendor record.
 */
public abstract class PurchasingLineMbo extends PurchasingMbo
{
	public PurchasingLineMbo(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new line takes its organization's item set (which Copy PR Lines gives the PO line).
	 */
	public void add() throws MXException, RemoteException
	{
		String itemSet = ((SiteServiceRemote) MXServer.getMXServer().lookup("SITE")).getItemSetIdForOrg(getUserInfo(), getString("orgid"));
		// A null item set leaves the field as it was.
		if (itemSet != null)
			setValue("itemsetid", itemSet, 11L);
	}

	/**
	 * Takes catalog code, manufacturer and model from the inventory vendor record of the line's
	 * item, vendor and condition, and, when resetCost, its last cost as the unit cost.
	 */
	public void getInvVendorValues(boolean resetCost) throws MXException, RemoteException
	{
		MboRemote owner = getOwner();
		// A line without its own vendor uses its owner's vendor, when it has an owner.
		String vendor = isNull("vendor") && owner != null ? owner.getString("vendor") : getString("vendor");
		// Vendor records of the line's condition and those without a condition both match; the
		// first one fetched is used.
		SqlFormat sqf = new SqlFormat(this, "itemnum = :itemnum and itemsetid = :itemsetid and vendor = :1 and orgid = :orgid and (conditioncode = :conditioncode or conditioncode is null)");
		sqf.setObject(1, "INVVENDOR", "VENDOR", vendor);
		MboRemote invVendor = getMboSet("$invvendorvalues", "INVVENDOR", sqf.format()).getMbo(0);
		// Without a vendor record, the line keeps its values.
		if (invVendor == null)
			return;
		setValue("catalogcode", invVendor.getString("catalogcode"), 11L);
		setValue("manufacturer", invVendor.getString("manufacturer"), 11L);
		setValue("modelnum", invVendor.getString("modelnum"), 11L);
		// A vendor record without a last cost leaves the unit cost alone, even when resetCost is
		// set.
		if (resetCost && !invVendor.isNull("lastcost"))
			setUnitCost(true, invVendor.getDouble("lastcost"));
	}

	/**
	 * Sets the unit cost; with recalculate its field action runs, so the line cost follows.
	 */
	public void setUnitCost(boolean recalculate, double unitCost) throws MXException, RemoteException
	{
		setValue("unitcost", unitCost, recalculate ? 2L : 11L);
	}

	/**
	 * The receipt tolerance of the item's vendor record, else that of the item in the
	 * organization.
	 */
	public void setReceiptTolerance(MboRemote itemOrgInfo, MboRemote invVendor) throws MXException, RemoteException
	{
		// The vendor record's tolerance wins over the item's. When neither has one, the line's
		// tolerance is left unchanged.
		if (invVendor != null && !invVendor.isNull("receipttolerance"))
			setValue("receipttolerance", invVendor.getDouble("receipttolerance"), 11L);
		else if (itemOrgInfo != null && !itemOrgInfo.isNull("receipttolerance"))
			setValue("receipttolerance", itemOrgInfo.getDouble("receipttolerance"), 11L);
	}
}
