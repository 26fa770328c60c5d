/*
 * Callers build it on the transaction record, set whichever of the work order, asset, location, MR
 * line, item, item set and storeroom apply, then call getMergedDebitGLAccount. The setters only
 * store values, and every lookup runs during that call through temporary sets on the record.
 * Because each later source fills only the segments still unknown, the work order's segments
 * outrank the asset's, then the location's, the MR line's and the item's.
 */
package psdi.app.common;

import java.rmi.RemoteException;

import psdi.mbo.GLFormat;
import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Works out the GL debit account of a material transaction: the work order's account, then the
 * asset's, then the location's, each filling only the segments still unknown, and last the
 * item's account (its storeroom's inventory account, or the item's resource account when it is
 * not stocked).
 */
public class TransactionGLMerger
{
	/**
	 * The transaction record; its orgid and siteid bind every lookup, and its getMboSet opens the
	 * temporary sets.
	 */
	private MboRemote mbo;
	/**
	 * When null and wonum is set, getMergedDebitGLAccount looks the work order up and keeps it
	 * here, so later calls reuse it even if wonum changes.
	 */
	private MboRemote wo = null;
	private String wonum = null;
	private String assetnum = null;
	private String location = null;
	/**
	 * Empty means the item's organization account is used instead of its storeroom inventory
	 * account.
	 */
	private String storeLoc = null;
	private String itemnum = null;
	private String itemSetId = null;
	/**
	 * The MR line key; mrlinenum is bound as the second condition of that lookup.
	 */
	private String mrnum = null;
	private String mrlinenum = null;

	public TransactionGLMerger(MboRemote mbo)
	{
		this.mbo = mbo;
	}

	public void setMRInfo(String mrnum, String mrlinenum)
	{
		this.mrnum = mrnum;
		this.mrlinenum = mrlinenum;
	}

	public void setItem(String itemnum)
	{
		this.itemnum = itemnum;
	}

	public void setItemSetID(String itemSetId)
	{
		this.itemSetId = itemSetId;
	}

	public void setWO(MboRemote wo)
	{
		this.wo = wo;
	}

	public void setWonum(String wonum)
	{
		this.wonum = wonum;
	}

	public void setAssetnum(String assetnum)
	{
		this.assetnum = assetnum;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public void setStoreLoc(String storeLoc)
	{
		this.storeLoc = storeLoc;
	}

	/**
	 * The account's known segments, with its unknown ones taken from the top account.
	 */
	public String mergedGL(String topAccount, String account) throws MXException, RemoteException
	{
		// With no top account the account comes back unchanged, even when it is null.
		if (topAccount == null || topAccount.length() == 0)
			return account;
		GLFormat gl = new GLFormat(account, mbo.getString("orgid"));
		gl.mergeString(topAccount);
		return gl.toStorageString();
	}

	public String getMergedDebitGLAccount() throws MXException, RemoteException
	{
		String account = null;
		if (wo == null && !isEmpty(wonum))
			wo = find("WORKORDER", "wonum", wonum);
		if (wo != null)
			account = wo.getString("glaccount");
		// Example: a work order account A-?-? and an asset account X-B-C give A-B-C, since A is
		// kept and only the unknown segments are filled.
		if (!isEmpty(assetnum))
			account = fill(account, find("ASSET", "assetnum", assetnum));
		if (!isEmpty(location))
			account = fill(account, find("LOCATIONS", "location", location));
		// Only the first MR line on the site that matches mrnum and mrlinenum is used.
		if (!isEmpty(mrnum))
			account = fill(account, mbo.getMboSet("$glmmrline", "MRLINE", where("MRLINE", "mrnum", mrnum, "mrlinenum", mrlinenum)).getMbo(0));
		// The item's account is merged last, so it supplies only the segments that are still
		// unknown after every other source.
		if (!isEmpty(itemnum))
			account = mergedGL(isEmpty(storeLoc) ? getItemResourceAccount() : getInventoryGLAccount(), account);
		return account;
	}

	/**
	 * The GL account of the item's inventory record in the storeroom.
	 */
	public String getInventoryGLAccount() throws MXException, RemoteException
	{
		SqlFormat sqf = new SqlFormat(mbo, "itemnum = :1 and itemsetid = :2 and location = :3 and siteid = :siteid");
		sqf.setObject(1, "INVENTORY", "ITEMNUM", itemnum);
		sqf.setObject(2, "INVENTORY", "ITEMSETID", itemSetId);
		sqf.setObject(3, "INVENTORY", "LOCATION", storeLoc);
		MboRemote inventory = mbo.getMboSet("$glminventory", "INVENTORY", sqf.format()).getMbo(0);
		return inventory == null ? null : inventory.getString("glaccount");
	}

	/**
	 * The GL account of the item in the organization, for items taken without a storeroom.
	 */
	public String getItemResourceAccount() throws MXException, RemoteException
	{
		SqlFormat sqf = new SqlFormat(mbo, "itemnum = :1 and itemsetid = :2 and orgid = :orgid");
		sqf.setObject(1, "ITEMORGINFO", "ITEMNUM", itemnum);
		sqf.setObject(2, "ITEMORGINFO", "ITEMSETID", itemSetId);
		MboRemote itemOrgInfo = mbo.getMboSet("$glmitemorginfo", "ITEMORGINFO", sqf.format()).getMbo(0);
		return itemOrgInfo == null ? null : itemOrgInfo.getString("glaccount");
	}

	/**
	 * A missing source, or one without an account, leaves the account as it is; with no account
	 * yet, the source's account is taken whole.
	 */
	private String fill(String account, MboRemote source) throws MXException, RemoteException
	{
		if (source == null || source.isNull("glaccount"))
			return account;
		return account == null ? source.getString("glaccount") : mergedGL(source.getString("glaccount"), account);
	}

	private MboRemote find(String objectName, String attribute, String value) throws MXException, RemoteException
	{
		// The "$glm" prefix gives each object its own temporary set; getMbo(0) takes the first
		// match, or null when none matches.
		return mbo.getMboSet("$glm" + objectName, objectName, where(objectName, attribute, value, null, null)).getMbo(0);
	}

	private String where(String objectName, String attribute, String value, String attribute2, String value2) throws MXException, RemoteException
	{
		// Each lookup is limited to the record's site, and the second condition is added only when
		// attribute2 is given.
		SqlFormat sqf = new SqlFormat(mbo, attribute + " = :1 and siteid = :siteid" + (attribute2 == null ? "" : " and " + attribute2 + " = :2"));
		sqf.setObject(1, objectName, attribute, value);
		if (attribute2 != null)
			sqf.setObject(2, objectName, attribute2, value2);
		return sqf.format();
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
}
