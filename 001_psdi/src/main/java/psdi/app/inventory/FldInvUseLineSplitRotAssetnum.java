/*
 * Checks the rotating asset chosen on an inventory usage split and fills the split from it.
 * validate finds the asset and keeps it in assetMbo, which action then reads to set unitcost and
 * frombin, so action depends on validate having run first for the same value. validate rejects an
 * asset that is not rotating, or whose item, location or condition code differs from the split.
 * These checks are skipped for return lines. getList builds the lookup criteria from the split, or
 * on a query record from its owner.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.app.asset.FldAssetnum;
import psdi.app.item.ItemRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldInvUseLineSplitRotAssetnum extends FldAssetnum
{

	/**
	 * Filled in validate and read in action; null when no asset matched.
	 */
	AssetRemote assetMbo = null;
	public FldInvUseLineSplitRotAssetnum(MboValue mbv) throws MXException, RemoteException
	{
		super(mbv, "ROTATING");

		String[] target = {"rotassetnum"};
		String[] source = {"assetnum"};
		// The lookup copies the asset's assetnum into the split's rotassetnum.
		super.setLookupKeyMapInOrder(target, source);
	}

	public void validate() throws MXException, RemoteException 
	{
		super.validate();
		
		if (getMboValue().isNull())
			return;
		
		assetMbo = (AssetRemote)getMboSet().getMbo(0);

		InvUseLineSplit invUseLineSplit = (InvUseLineSplit)getMboValue().getMbo();
		
		// The asset condition code is only validated when the item condition is enabled
		boolean isConditionCode = ((ItemRemote)invUseLineSplit.getMboSet("ITEM").getMbo(0)).isConditionEnabled();
		
		// If the field is validated on the return mbo, there is no need to validate the rotassetnum
		MboRemote owner = invUseLineSplit.getOwner();
		// A split whose owner is a return usage line skips the asset checks below.
		if(owner != null && owner.isBasedOn("INVUSELINE") && ((InvUseLine)owner).isReturn())
				return;
		
		// For example, an asset of item A at storeroom CENTRAL fits a split for item A from
		// CENTRAL. When the item is condition-enabled, asset condition NEW still fails against a
		// split whose fromconditioncode is USED.
		if (assetMbo != null && 
			(!assetMbo.isRotating() ||
			!assetMbo.getString("itemnum").equals(invUseLineSplit.getString("itemnum")) || 
			!assetMbo.getString("location").equals(invUseLineSplit.getString("fromstoreloc")) || 
			(isConditionCode && !assetMbo.getString("conditioncode").equals(invUseLineSplit.getString("fromconditioncode")))))
				throw new MXApplicationException("inventory","invalidRotAssetItem");
	}
	
	public void action() throws MXException, RemoteException
	{
		super.action();
		InvUseLineSplit invUseLineSplit = (InvUseLineSplit)getMboValue().getMbo();
		// The issue cost is priced for this asset and its own condition code, not the split's.
		Inventory invMbo = (Inventory)invUseLineSplit.getMboSet("INVENTORY").getMbo(0);
		if (invMbo != null && assetMbo != null)
			invUseLineSplit.setValue("unitcost", invMbo.getDefaultIssueCost(assetMbo, assetMbo.getString("conditioncode")), NOACCESSCHECK);

		// Only rotating assets set frombin, copied from the asset's bin.
		if(assetMbo != null && assetMbo.isRotating())
			invUseLineSplit.setValue("frombin", assetMbo.getString("binnum"), 11L);

	}
	
	/**
	  * Overrides the default getList() method.
	  */
	public MboSetRemote getList() throws MXException, RemoteException
	{
		// A query record has no data of its own, so its owner supplies the item, storeroom and
		// site values.
		MboRemote mboRemote = getMboValue().getMbo();
		if(mboRemote.isZombie())
			mboRemote = mboRemote.getOwner();

		String status = getTranslator().toExternalList("LOCASSETSTATUS", "DECOMMISSIONED", mboRemote);
		String criteria = "status not in ("+status+") and parent is null";

		// On a query record the binds are formatted against the owner right away; otherwise they
		// stay as bind names in the criteria.
		if(getMboValue().getMbo().isZombie() && mboRemote!=null ){
			criteria += new SqlFormat(mboRemote, " and itemnum=:itemnum and itemsetid=:itemsetid").format();
			// Also leaves out assets already on other splits for the same item, storeroom and site
			// that have plstate set, a positive quantity and no returned quantity.
			criteria += new SqlFormat(mboRemote, " and location=:fromstoreloc "+
					"and assetnum not in (select rotassetnum from invuselinesplit where itemnum=:itemnum and itemsetid=:itemsetid"+
					" and fromstoreloc=:fromstoreloc and siteid=:siteid"+
					" and plstate is not null and rotassetnum is not null and quantity>0 and (returnqty is null or returnqty = 0))").format();
		}else
		{
			if(!getMboValue("itemnum").isNull())
				criteria += " and itemnum=:itemnum and itemsetid=:itemsetid";
			else
				criteria += " and itemnum is not null";
			// An empty storeroom adds no location filter.
			if(!mboRemote.getString("fromstoreloc").equals(""))
				criteria += " and location=:fromstoreloc";
		}
		
		// check if the item is condition enabled
		ItemRemote item = (ItemRemote)mboRemote.getMboSet("ITEM").getMbo(0);
		if(item != null && item.isConditionEnabled()) {
			if(getMboValue().getMbo().isZombie())
				criteria += new SqlFormat(mboRemote, " and conditioncode=:fromconditioncode").format();
			else
				criteria += " and conditioncode=:fromconditioncode";
		}
		
		// The criteria are rebuilt on every call, replacing those from the previous call.
		setListCriteria(criteria);
		
		return super.getList();
	}
}
