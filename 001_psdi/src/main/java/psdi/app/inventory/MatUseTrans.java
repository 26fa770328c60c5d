package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.common.TransactionGLMerger;
import psdi.app.site.SiteServiceRemote;
import psdi.app.workorder.WO;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A material issue from a storeroom (negative quantity) or a return to it (positive quantity).
 * Saving it moves the storeroom's balance by the quantity.
 */
public class MatUseTrans extends Mbo implements MatUseTransRemote
{
	/**
	 * The issue cost of the item when the storeroom was chosen.
	 */
	double avgCostAtCreation = 0.0;

	public MatUseTrans(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new issue or return takes its organization's item set, so that it finds the item's
	 * inventory and balances.
	 */
	public void add() throws MXException, RemoteException
	{
		super.add();
		String itemSet = ((SiteServiceRemote) MXServer.getMXServer().lookup("SITE")).getItemSetIdForOrg(getUserInfo(), getString("orgid"));
		if (itemSet != null)
			setValue("itemsetid", itemSet, 11L);
	}

	private String getIssueType() throws MXException, RemoteException
	{
		return getTranslator().toInternalString("ISSUETYP", getString("issuetype"), this);
	}

	public boolean isIssue() throws MXException, RemoteException
	{
		return "ISSUE".equals(getIssueType());
	}

	public boolean isReturn() throws MXException, RemoteException
	{
		return "RETURN".equals(getIssueType());
	}

	/**
	 * The GL debit account, from the work order, asset, location and the item's storeroom.
	 */
	public void updateGlAccounts() throws MXException, RemoteException
	{
		TransactionGLMerger glm = new TransactionGLMerger(this);
		glm.setWonum(getString("wonum"));
		glm.setAssetnum(getString("assetnum"));
		glm.setLocation(getString("location"));
		glm.setItem(getString("itemnum"));
		glm.setItemSetID(getString("itemsetid"));
		glm.setStoreLoc(getString("storeloc"));
		setValue("gldebitacct", glm.getMergedDebitGLAccount(), 11L);
	}

	public MboRemote returnIssue(MboSetRemote returnSet) throws MXException, RemoteException
	{
		MboRemote ret = returnSet.add(NOACCESSCHECK);
		String[] copied = { "itemnum", "itemsetid", "storeloc", "siteid", "orgid", "binnum", "lotnum", "conditioncode", "wonum", "assetnum", "location", "unitcost", "actualcost", "glcreditacct", "gldebitacct" };
		ret.copyValue(this, copied, copied, 11L);
		ret.setValue("issuetype", getTranslator().toExternalDefaultValue("ISSUETYP", "RETURN", ret), 11L);
		// The return is always positive, whatever the sign of the issue. The issueid ties it to
		// this issue.
		ret.setValue("quantity", Math.abs(getDouble("quantity")), 11L);
		ret.setValue("issueid", getUniqueIDValue(), 11L);
		return ret;
	}

	/**
	 * An issue may take the balance below zero only as MAXVARS NEGATIVECURBAL and NEGATIVEAVAIL
	 * allow (InventoryService.canGoNegative). An issue to a work order is one of the work order
	 * (REFWO, TOSITEID; the work order's site is the issue's unless given; its GL debit account is
	 * merged again, the work order's first, as it may come after the storeroom): the work order's hard
	 * reservation of the item is available to it, its quantity moves from reserved to actual on
	 * that reservation (one copy shared by the issues saved together, as a usage's parts are), and
	 * its cost goes to the work order's material actuals. Its line cost is made again from its
	 * unit cost, as the quantity or issue type may have been entered after the storeroom.
	 */
	protected void save() throws MXException, RemoteException
	{
		boolean newTrans = toBeAdded();
		InvReserve reservation = null;
		// Only a new issue with a work order takes the reference, target site, GL account and
		// reservation.
		if (newTrans && !isNull("wonum"))
		{
			if (isNull("refwo"))
				setValue("refwo", getString("wonum"), 11L);
			if (isNull("tositeid"))
				setValue("tositeid", getString("siteid"), 11L);
			updateGlAccounts();
			// The shared set lets issues saved together use one reservation copy. It is reset only
			// when it has no pending changes, so their increments are kept.
			MboSet reserved = (MboSet) getThisMboSet().getSharedMboSet("INVRESERVE", new SqlFormat(this, "wonum = :refwo and siteid = :tositeid"
				+ " and itemnum = :itemnum and itemsetid = :itemsetid and location = :storeloc and storelocsiteid = :siteid").format());
			if (!reserved.toBeSaved())
				reserved.reset();
			reservation = (InvReserve) reserved.getMbo(0);
		}
		// Only new issues with negative quantity are checked. Returns are not.
		Inventory inventory = newTrans && getDouble("quantity") < 0 ? (Inventory) getMboSet("INVENTORY").getMbo(0) : null;
		if (inventory != null)
			((InventoryService) MXServer.getMXServer().lookup("INVENTORY")).canGoNegative(getUserInfo(), -getDouble("quantity"),
				inventory.getCurrentBalance(getString("binnum"), getString("lotnum")), inventory.getDouble("avblbalance")
				+ (reservation != null && !reservation.toBeDeleted() && reservation.isHardReservation() ? reservation.getDouble("reservedqty") : 0), this);
		if (newTrans)
			getMboValue("unitcost").validate();
		if (reservation != null && getDouble("quantity") < 0)
			reservation.incrActualQty(-getDouble("quantity"));
		WO.chargeActuals(this, getString("refwo"), getString("tositeid"), new String[] { "actmatcost" }, new String[] { "linecost" });
		super.save();
		// Only new transactions move the balance, by the signed quantity: an issue of -4 lowers it
		// by 4.
		if (newTrans && !isNull("storeloc") && !isNull("itemnum"))
			InvBalancesSet.addToBalance(this, getString("storeloc"), getString("siteid"), getString("binnum"), getString("lotnum"), getDouble("quantity"));
	}
}
