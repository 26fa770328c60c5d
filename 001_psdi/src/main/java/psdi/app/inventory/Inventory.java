package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.site.SiteServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * An item stocked in a storeroom (LOCATION) of a site: its balances by bin and lot, its costs by
 * condition, and the issues and receipts made from it.
 */
public class Inventory extends Mbo implements InventoryRemote
{
	public Inventory(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new inventory record takes its organization's item set.
	 */
	public void add() throws MXException, RemoteException
	{
		super.add();
		// A null item set leaves whatever the superclass add set.
		String itemSet = ((SiteServiceRemote) MXServer.getMXServer().lookup("SITE")).getItemSetIdForOrg(getUserInfo(), getString("orgid"));
		if (itemSet != null)
			setValue("itemsetid", itemSet, 11L);
	}

	/**
	 * A new inventory record gets its cost record (INVCOST), unless it has one already; items of
	 * a condition get theirs with their balances (InventoryService.createInvbalances).
	 */
	protected void save() throws MXException, RemoteException
	{
		super.save();
		// getInvCostRecord(null) returns any first cost record. A cost record already added, for
		// instance for a condition, therefore prevents the one with no condition.
		if (toBeAdded() && getInvCostRecord(null) == null)
			addInvCostRecord(null);
	}

	/**
	 * The available balance (AVBLBALANCE) is the current balance less the hard reservations; a
	 * record read so is not changed.
	 */
	public void init() throws MXException
	{
		super.init();
		try
		{
			// A new record has no stored balances or reservations to read, so it is skipped.
			if (!toBeAdded())
				setValue("avblbalance", calculateAvailableQty(), 11L);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * The internal value of the cost type: AVERAGE, STANDARD, LIFO or FIFO.
	 */
	public String getCostType() throws MXException, RemoteException
	{
		return getTranslator().toInternalString("COSTTYPE", getString("costtype"), this);
	}

	public boolean isStocked() throws MXException, RemoteException
	{
		// The internal category is compared ignoring case.
		return getTranslator().toInternalString("CATEGORY", getString("category"), this).equalsIgnoreCase("STK");
	}

	public boolean isConditionEnabled() throws MXException, RemoteException
	{
		// With no ITEM row the item is not condition enabled.
		MboRemote item = getMboSet("ITEM").getMbo(0);
		return item != null && item.getBoolean("conditionenabled");
	}

	/**
	 * The cost record of the condition; with no condition, the first cost record.
	 */
	public MboRemote getInvCostRecord(String conditionCode) throws MXException, RemoteException
	{
		MboSetRemote costs = getMboSet("INVCOST");
		for (int i = 0; costs.getMbo(i) != null; i++)
		{
			MboRemote cost = costs.getMbo(i);
			// A null or empty condition takes the first cost record. Otherwise the match must be
			// exact, and with no match the result is null.
			if (conditionCode == null || conditionCode.length() == 0 || conditionCode.equals(cost.getString("conditioncode")))
				return cost;
		}
		return null;
	}

	public void addInvCostRecord(String conditionCode) throws MXException, RemoteException
	{
		MboRemote cost = getMboSet("INVCOST").add(NOACCESSCHECK);
		cost.setValue("itemnum", getString("itemnum"), 11L);
		cost.setValue("itemsetid", getString("itemsetid"), 11L);
		cost.setValue("location", getString("location"), 11L);
		cost.setValue("siteid", getString("siteid"), 11L);
		cost.setValue("orgid", getString("orgid"), 11L);
		cost.setValue("conditioncode", conditionCode, 11L);
		cost.setValue("controlacc", getString("controlacc"), 11L);
	}

	public double getDefaultIssueCost(String conditionCode) throws MXException, RemoteException
	{
		MboRemote cost = getInvCostRecord(conditionCode);
		// With no cost record the issue cost is 0.
		return cost == null ? 0.0 : ((InvCost) cost).getDefaultIssueCost();
	}

	public double getDefaultIssueCost(MboRemote asset) throws MXException, RemoteException
	{
		return getDefaultIssueCost(asset == null ? null : asset.getString("conditioncode"));
	}

	public double getDefaultIssueCost(MboRemote asset, String conditionCode) throws MXException, RemoteException
	{
		// The asset's condition wins over the given code unless the asset has none.
		return getDefaultIssueCost(asset == null || asset.isNull("conditioncode") ? conditionCode : asset.getString("conditioncode"));
	}

	/**
	 * The balance of the bin and lot; a null bin or lot counts every one.
	 */
	public double getCurrentBalance(String binnum, String lotnum) throws MXException, RemoteException
	{
		MboSetRemote balances = getMboSet("INVBALANCES");
		// With bin A at 5 and bin B at 3, (null, null) gives 8 and ("A", null) gives 5.
		double total = 0;
		for (int i = 0; balances.getMbo(i) != null; i++)
			if (matches(balances.getMbo(i), binnum, lotnum))
				total += balances.getMbo(i).getDouble("curbal");
		return total;
	}

	/**
	 * The first balance of the bin and lot; a null bin or lot matches every one.
	 */
	public InvBalances getInvBalanceRecord(String binnum, String lotnum) throws MXException, RemoteException
	{
		MboSetRemote balances = getMboSet("INVBALANCES");
		for (int i = 0; balances.getMbo(i) != null; i++)
			if (matches(balances.getMbo(i), binnum, lotnum))
				return (InvBalances) balances.getMbo(i);
		return null;
	}

	private static boolean matches(MboRemote balance, String binnum, String lotnum) throws MXException, RemoteException
	{
		// An empty string is not null, so it matches only balances whose bin or lot reads as
		// empty.
		return (binnum == null || binnum.equals(balance.getString("binnum"))) && (lotnum == null || lotnum.equals(balance.getString("lotnum")));
	}

	public void updateGLAccount(String controlAcc, String shrinkageAcc) throws MXException, RemoteException
	{
		setValue("controlacc", controlAcc, 11L);
		setValue("shrinkageacc", shrinkageAcc, 11L);
	}

	public double calculateAvailableQty() throws MXException, RemoteException
	{
		// Both HARD and APHARD reservations reduce the balance, and other types do not. A balance
		// of 8 with 3 hard-reserved gives 5, and the result may go below zero.
		String hard = getTranslator().toExternalList("RESTYPE", new String[] { "HARD", "APHARD" }, this);
		MboSetRemote reserved = getMboSet("$hardreserved", "INVRESERVE", "itemnum = :itemnum and itemsetid = :itemsetid and location = :location and siteid = :siteid and restype in (" + hard + ")");
		return getCurrentBalance(null, null) - reserved.sum("reservedqty");
	}

	public MboRemote createIssue() throws MXException, RemoteException
	{
		return createIssue(getMboSet("MATUSETRANS"), null);
	}

	/**
	 * Adds to the set an issue of this item from this storeroom at its default issue cost.
	 */
	public MboRemote createIssue(MboSetRemote matUseTransSet, String ownerSysId) throws MXException, RemoteException
	{
		MboRemote issue = (matUseTransSet == null ? getMboSet("MATUSETRANS") : matUseTransSet).add(NOACCESSCHECK);
		issue.setValue("itemnum", getString("itemnum"), 11L);
		issue.setValue("itemsetid", getString("itemsetid"), 11L);
		issue.setValue("storeloc", getString("location"), 11L);
		issue.setValue("siteid", getString("siteid"), 11L);
		issue.setValue("orgid", getString("orgid"), 11L);
		issue.setValue("issuetype", getTranslator().toExternalDefaultValue("ISSUETYP", "ISSUE", issue), 11L);
		issue.setValue("glcreditacct", getString("controlacc"), 11L);
		// Unit and actual cost are both the default issue cost with no condition, which comes from
		// the first cost record.
		issue.setValue("unitcost", getDefaultIssueCost((String) null), 11L);
		issue.setValue("actualcost", getDefaultIssueCost((String) null), 11L);
		// A null owner system leaves the attribute as it was.
		if (ownerSysId != null)
			issue.setValue("ownersysid", ownerSysId, 11L);
		return issue;
	}

	/**
	 * Adds to the set a receipt of this item into this storeroom at its default issue cost.
	 */
	public MboRemote createMiscReceipt(MboSetRemote matRecTransSet, String ownerSysId) throws MXException, RemoteException
	{
		MboRemote receipt = (matRecTransSet == null ? getMboSet("MATRECTRANS") : matRecTransSet).add(NOACCESSCHECK);
		receipt.setValue("itemnum", getString("itemnum"), 11L);
		receipt.setValue("itemsetid", getString("itemsetid"), 11L);
		receipt.setValue("tostoreloc", getString("location"), 11L);
		receipt.setValue("siteid", getString("siteid"), 11L);
		receipt.setValue("orgid", getString("orgid"), 11L);
		receipt.setValue("gldebitacct", getString("controlacc"), 11L);
		receipt.setValue("unitcost", getDefaultIssueCost((String) null), 11L);
		return receipt;
	}

	/**
	 * The consignment vendor is entered, and required, only on a consignment item.
	 */
	public void setEditabilityFlags() throws MXException, RemoteException
	{
		boolean consignment = getBoolean("consignment");
		// The two flags are always opposite: read-only without consignment, required with it.
		setFieldFlag("consvendor", READONLY, !consignment);
		setFieldFlag("consvendor", REQUIRED, consignment);
	}
}
