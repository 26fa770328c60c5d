package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.AssetCatalogService;
import psdi.app.financial.FinancialServiceRemote;
import psdi.app.inventory.MatRecTransRemote;
import psdi.app.item.FldItemnum;
import psdi.app.item.ItemRemote;
import psdi.iface.mic.IntegrationContext;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Field class for the asset's item number. It accepts only rotating items and copies the item's
 * type, accounts, description, group, specifications and calibration flags onto the asset.
 */
public class FldAssetItemnum extends FldItemnum
{
	// Calibration specification fields copied from the item
	public static final String PLUSC_IS_MTE = "pluscismte";
	public static final String PLUSC_IS_MTE_CLASS = "pluscismteclass";
	public static final String PLUSC_IS_IN_HOUSE_CAL = "pluscisinhousecal";
	public static final String PLUSC_IS_SOLUTION = "pluscsolution";
	
	public FldAssetItemnum(MboValue mbv) throws MXException, RemoteException
	{
		// The second argument restricts this field to rotating items. validate() still checks
		// isRotating() on the fetched item.
		super(mbv, "ROTATING");
	    
		// Order is specific
		setLookupKeyMapInOrder(new String[]{"itemnum","itemtype"}, new String[]{"itemnum","itemtype"});
		
		// Map the item number and the calibration fields from the item lookup
		String itemnumFldName = getMboValue().getName();
		// source and target are parallel arrays: entry i of the lookup row maps to entry i of the
		// asset, so both arrays must keep the same length and order.
		String[] source = new String[] {itemnumFldName, PLUSC_IS_MTE, PLUSC_IS_MTE_CLASS, PLUSC_IS_IN_HOUSE_CAL, PLUSC_IS_SOLUTION};
		String[] target = new String[] { itemnumFldName, PLUSC_IS_MTE, PLUSC_IS_MTE_CLASS, PLUSC_IS_IN_HOUSE_CAL, PLUSC_IS_SOLUTION};
		setLookupKeyMapInOrder(target, source);
	}

	public void validate() throws MXException, RemoteException
	{
		Asset  asset       = (Asset) getMboValue().getMbo();
		MboRemote itemMbo;
		
		// A null item returns before super.validate(), so clearing the item skips the rotating,
		// location and status checks below.
		if (getMboValue().isNull())
		{
			// Setting the item nulled then we must null out the calibration fields
			if (asset.getBoolean("iscalibration"))
			{
				asset.setValue("pluscisinhousecal",false);
				asset.setValue("pluscsolution",false);
				asset.setValueNull("toolrate",11L);
				asset.setFieldFlag("toolrate",READONLY,true);
				asset.setValueNull("itemtype",11L);
			}
			return;
		}
		//call super before handling "non-null" case
		super.validate();

		//get the item mbo associated to the mbo being processed
		ItemRemote item = (ItemRemote) getMboSet().getMbo(0);
		if (!item.isRotating()) {
			throw new MXApplicationException("inventory", "invalidRotAssetItem");
		}
		
		// Only an existing asset is refused at an inventory-type location; a new asset is exempt.
		if (!asset.toBeAdded() && asset.isInventoryTypeLocation()) {
			throw new MXApplicationException("asset", "notinventoryloc");
		}
		
		// Called for its side effect; the returned issue unit is not used.
		asset.getIssueUnitForItem(asset.getString("location"));

		itemMbo = getMboSet().getMbo(0);

		
		// A capitalized item cannot be set on an asset that carries a nonzero invcost.
		if (itemMbo != null &&
				itemMbo.getBoolean("capitalized") &&
				asset.getDouble("invcost") != 0) {
			throw new MXApplicationException ("asset", "assethasinvcost");
		}

		// Resets the item set so a later read queries the item again.
		itemMbo.getThisMboSet().reset();
		// With no location, the item must have a row in ITEMORGINFOSTATUS; an empty set raises the
		// status error with the item number and "Item/Organization".
		if(asset.getString("location").equals("")) {
			//the item must have item/organization info in a valid status
			MboSetRemote itemOrgSet = asset.getMboSet("ITEMORGINFOSTATUS");
			
			   if(itemOrgSet.isEmpty()){
					  itemOrgSet.close();
						String[] param = { asset.getString("itemnum"), "Item/Organization"};
						if( BidiUtils.isBidiEnabled() )
							param[0] = BidiUtils.buildAndPush(asset.getName(), "itemnum", param[0], asset.getUserInfo().getLangCode() );
				        throw new MXApplicationException("item", "ActionNotAllowedInvalidStatus", param);

			}
			itemOrgSet.close();
		}
		else
		{
			//asset assigned to location and is of location type

			if(asset.isInventoryLocation()){
				MboSetRemote invSet = asset.getMboSet("INVENTORY");
			    if(!invSet.isEmpty()){
			    	invSet.close();
			    	String maxStatus =getTranslator().toInternalString("ITEMSTATUS",invSet.getMbo(0).getString("status"));
			    	if(maxStatus.equals("OBSOLETE") || maxStatus.equals("PENDING")){
						String[] param = { getMboValue().getMbo().getString("itemnum"),
				        		"Inventory"};
						 if ( BidiUtils.isBidiEnabled() )
				        	param[0] = BidiUtils.buildAndPush( getMboValue().getMbo().getName(), "itemnum", param[0], getMboValue().getMbo().getUserInfo().getLangCode() );
				
					   throw new MXApplicationException("item", "ActionNotAllowedInvalidStatus", param);
			    	}
			    }
			    invSet.close();

			}
			else
			{
				//the item must have item/organization info in a valid status
				MboSetRemote itemOrgSet = asset.getMboSet("ITEMORGINFOSTATUS");
				if(itemOrgSet.isEmpty()){
					  itemOrgSet.close();
						String[] param = { asset.getString("itemnum"), "Item/Organization"};
						 if ( BidiUtils.isBidiEnabled() )
								param[0] = BidiUtils.buildAndPush( asset.getName(), "itemnum", param[0], asset.getUserInfo().getLangCode() );
					    throw new MXApplicationException("item", "ActionNotAllowedInvalidStatus", param);

				}
				itemOrgSet.close();
			}
		}
	}


	public void action() throws MXException, RemoteException
	{
		Asset  asset       = (Asset) getMboValue().getMbo();
		// Cleared on every call; it is set to true only when getBinnum() throws below.
		asset.notifyNewInventory(false);
		ItemRemote item = null;
		// When this is true, the item and item/org rows cached on the AssetSet are shared by the
		// assets of one receipt instead of fetched for each asset.
		boolean isSerializeAssets = false;
		//get the Mboremote that this asset is owned by
		MboRemote ownerMatRec = asset.getOwner();
		
		//a new asset owned by a material receipt is a serialized asset
		if(asset.toBeAdded() && ownerMatRec != null && ownerMatRec instanceof MatRecTransRemote)
			isSerializeAssets = true;
			
		if (getMboValue().isNull())
		{
			asset.setValueNull("itemtype");
			
			asset.setValueNull("rotsuspacct", NOACCESSCHECK);
			//unset the binnum
			asset.setValueNull("binnum", NOACCESSCHECK);
			//make the classstructure editable and remove the specifications
			asset.setFieldFlag("classstructureid",READONLY,false);
			MboSetRemote assetSpcSet = asset.getMboSet("ASSETSPECCLASS");
			assetSpcSet.deleteAll(NOACCESSCHECK);

			boolean isInteractive = asset.getUserInfo().isInteractive();
			if (isInteractive){
				IntegrationContext ic = IntegrationContext.getCurrentContext();
				if( ic != null ) {
				   Object intSrcType = ic.getProperty("sourcetype");
				   // A request arriving through the Object Structure Service counts as
				   // non-interactive even when the user session is interactive.
				   isInteractive = !( intSrcType!=null && ((String) intSrcType).equals("Object Structure Service") );
				}
			 }

           long classStructureIdFlag = (isInteractive ? 11L : 2L);
			
			asset.setValueNull("classstructureid",classStructureIdFlag);

			// Setting the item nulled then we must null out the calibration fields
			if (asset.getBoolean("iscalibration"))
			{
				asset.setValue("pluscisinhousecal",false);
				asset.setValue("pluscsolution",false);
				asset.setValueNull("toolrate",11L);
				asset.setFieldFlag("toolrate",READONLY,true);
				asset.setValueNull("itemtype",11L);
			}
		}
		else
		{
			String itemnum = getMboValue().getString();
			String prevItemnum = getMboValue().getPreviousValue().asString();
			AssetSet assetSet = (AssetSet)asset.getThisMboSet();
			item = assetSet.getItemMbo();
			
			//get item Mbo remote based on the circumstances
			if (!isSerializeAssets || (item == null || !item.getString("itemnum").equals(itemnum) )) {
				item = (ItemRemote) getMboSet().getMbo(0);
				assetSet.setItemMbo(item);
				assetSet.setAssetForSpecifications((MboRemote)null);
			} 
			//set the itemtype
			asset.setValue("itemtype",item.getString("itemtype"),NOACCESSCHECK);
			
			// Compared in internal form, so a synonym of TOOL also makes toolrate editable.
			if(getTranslator().toInternalString("ITEMTYPE",item.getString("itemtype")).equalsIgnoreCase("TOOL"))
				asset.setFieldFlag("toolrate",READONLY,false);
			else
				asset.setFieldFlag("toolrate",READONLY,true);
							
			FinancialServiceRemote financial = (FinancialServiceRemote) MXServer.getMXServer().lookup("FINANCIAL");
			String glDefault = (String) financial.getAccountDefaults(asset.getUserInfo(),
					"INVRELACC", "ROTSUSPACCT", asset.getString("orgid"));
			asset.setValue("rotsuspacct", glDefault, NOACCESSCHECK);

			//Assigns current BinNum
			try {
				//Not valid for serial asset under inventory
				if (!isSerializeAssets) {
					// An MXException here is swallowed; only notifyNewInventory(true) records it.
					asset.getBinnum();
				}
			}
			catch (MXException mxe)
			{
				asset.notifyNewInventory(true);
			}

			// create the specifications from the item
			if (!item.isNull("classstructureid"))
			{
			 // regenerate the specifications only when the item changed and the item and
			 // asset share the same classstructure
			 if (((isSerializeAssets && asset.toBeAdded() && (prevItemnum != null && !prevItemnum.equals(""))  && !itemnum.equals(prevItemnum)) 
			 			|| (!isSerializeAssets && prevItemnum != null &&  !itemnum.equals(prevItemnum))) &&
			  item.getString("classstructureid").equals(asset.getString("classstructureid")))
			 {				
				// First delete any assetspec that are under the asset, so that specs of
				// a previous item are removed
				MboSetRemote assetSpcSet = asset.getMboSet("ASSETSPECCLASS");
				// New assets drop their spec rows from the set. Each call removes the row at index
				// 0, so the loop ends when the set is empty. Existing assets have their specs
				// deleted with deleteAll().
				if (asset.toBeAdded())
					while (assetSpcSet.getMbo(0) != null)
						assetSpcSet.deleteAndRemove(0, NOACCESSCHECK);
				else
					assetSpcSet.deleteAll(NOACCESSCHECK);
				
				AssetCatalogService assetCatService = (AssetCatalogService)((AppService) asset.getMboServer()).getMXServer().lookup("ASSETCATALOG");
				assetCatService.generateSpecSet(asset,
						asset.getString("itemnum"));
				asset.setAssetSpecCreated(true);
			 }
			 // The first asset handled becomes the template; later assets of the same set copy its
			 // specifications rather than generating them again.
			 MboRemote firstAsset = assetSet.getAssetForSpecifications();
			 if (firstAsset != null)
			 {	// copy the specifications already generated for another asset of this set
			 	asset.setValue("classstructureid",item.getString("classstructureid"),11L);
			 	((Asset)firstAsset).copyAssetSpecToAssetSpec(asset);
			 	
			 }
			 else
			 {
			 	asset.setValue("classstructureid",item.getString("classstructureid"),3L);
			 	assetSet.setAssetForSpecifications(asset);
			 }
			}else if(!isSerializeAssets){
				//If item is not associated with classstructureid then remove the specifications under the asset and reuse the classstructureid
				MboSetRemote assetSpcSet = asset.getMboSet("ASSETSPECCLASS");
				assetSpcSet.deleteAll(NOACCESSCHECK);
				// READONLY is cleared so the value can be nulled, then restored to the state read
				// from isReadOnly().
				boolean resetClassIdToReadOnly = false;
				if (asset.getMboValue("classstructureid").isReadOnly())
				{
					asset.getMboValue("classstructureid").setFlag(READONLY,false);
					resetClassIdToReadOnly = true;
				}
				
				boolean isInteractive = asset.getUserInfo().isInteractive();
				if (isInteractive) {
					Object intSrcType = null;
					if (IntegrationContext.getCurrentContext() != null) {
						intSrcType = IntegrationContext.getCurrentContext().getProperty("sourcetype");
					}
					isInteractive = !(intSrcType != null && ((String) intSrcType).equals("Object Structure Service"));
				}
				long classStructureIdFlag = (isInteractive ? 11L : 10L);
				asset.setValueNull("classstructureid", classStructureIdFlag);
				asset.getMboValue("classstructureid").setFlag(READONLY, resetClassIdToReadOnly);
			}
			
			// Applied in every non-null case, including after the branch above restored its own
			// flag.
			asset.setFieldFlag("classstructureid",READONLY,true);
			
			//Set the description
			asset.setValue("description", item.getString("description"), NOACCESSCHECK);
			
			// set the asset group name
			if (!item.isNull("groupname"))
				// group name from item overrides the group name at asset
				asset.setValue("groupname", item.getString("groupname"),11L);
			
			MboRemote itemorginfo = assetSet.getItemOrgInfo();
			// When a serialized asset reuses the cached row, this block is skipped, so toolrate
			// and the accounts are not copied again.
			if(!isSerializeAssets || itemorginfo == null || !itemorginfo.getString("itemnum").equals(itemnum))
			{
				SqlFormat sqf = new SqlFormat(asset.getUserInfo(),"itemnum=:1 and itemsetid=:2 and orgid =:3 ");
				sqf.setObject(1, "ASSET", "itemnum",  asset.getString("itemnum"));
				sqf.setObject(2, "ASSET", "itemsetid", asset.getString("itemsetid"));
				sqf.setObject(3, "ASSET", "orgid", asset.getString("orgid"));
				
				MboSetRemote itemOrgInfoSet = asset.getMboSet("ITEMORGINFO", "ITEMORGINFO",sqf.format());
				// With no matching item/org row, toolrate, GLACCOUNT and TOOLCONTROLACCOUNT are
				// left as they are.
				if(itemOrgInfoSet.count() > 0)
				{
					itemorginfo = itemOrgInfoSet.getMbo(0);
					assetSet.setItemOrgInfo(itemorginfo);
					String toolRate = itemorginfo.getString("toolrate");
					asset.setValue("toolrate",toolRate,NOACCESSCHECK);
					//copy the general ledger account and the tool control account from the item
					asset.setValue("GLACCOUNT", itemorginfo.getString("GLACCOUNT"),NOACCESSCHECK);
					asset.setValue("TOOLCONTROLACCOUNT", itemorginfo.getString("CONTROLACC"),NOACCESSCHECK);
				}
				itemOrgInfoSet.close();
			}
		}

		// Only a positive purchase price seeds DEPSTARTINGCOSTNP; null or zero leaves it
		// unchanged.
		if(!asset.isNull("PURCHASEPRICE") && asset.getDouble("PURCHASEPRICE")>0) {
			asset.setValue("DEPSTARTINGCOSTNP", asset.getDouble("PURCHASEPRICE"));
		}

		//If condition enabled flag is not selected or no item is selected, "conditioncode" field should be set to null by default  	
		if ((getMboValue().isNull() || (item != null && item.isConditionEnabled()==false)))
		{
			getMboValue("conditioncode").setValueNull(2L);
		}
		//Disable the Condition code field if condition enabled flag is not selected.
		asset.setFieldFlag("conditioncode",READONLY, (item ==null || !item.isConditionEnabled()) );		

		//Set conditioncode to mandatory if conditionenabled
		asset.setFieldFlag("conditioncode",REQUIRED, (item !=null && item.isConditionEnabled()) );	
	}

	/**
	 * get the list of items that are
	 * rotating items only and filtered
	 * based on the organization (sets,
	 * item issue unit) and site.
	 */
	public MboSetRemote getList()
	throws MXException, RemoteException
	{
		Asset asset = (Asset) getMboValue().getMbo();
		//if the asset is a zombie asset then no item set id is associated with it
		//hence create the list without any items setid or site constraints
		if(asset.isZombie()){
			// Assets without an organization list every rotating item, with no set, status or site
			// filter.
			setListCriteria("rotating =:YES");
			return super.getList();
		}
		//Look up the item set of the asset's organization
		SqlFormat sqf = null;
		sqf = new SqlFormat(asset.getUserInfo()," orgid = :1");
		sqf.setObject(1, "ORGANIZATION", "ORGID", asset.getString("orgid"));
		// The set name includes the current value, so each typed value gets its own lookup set.
		MboRemote orgMbo = asset.getMboSet("$getOrgId" + getMboValue().getString(), "ORGANIZATION", sqf.format()).getMbo(0);
		if(orgMbo == null) {
			setListCriteria("rotating =:YES");
			return super.getList();
		}
		String itemSetId = 	null;
		if (orgMbo !=null) {
			itemSetId = orgMbo.getString("itemsetid");
			orgMbo.getThisMboSet().reset();
		}
		
		//restrict items list for asset creation to active, planning and pending obsolete items
		if( itemSetId != null )
		{
			String[] statusList = { "ACTIVE", "PLANNING", "PENDOBS" };
			String status = getTranslator().toExternalList("ITEMSTATUS", statusList);
			// Written before the criteria are built, because the SqlFormat below resolves
			// :itemsetid from the asset.
			asset.setValue("itemsetid", itemSetId, 11L);
			SqlFormat sqlf = null;
			if(asset.getString("location").equals(""))
			{
				sqlf = new SqlFormat(asset,
									" and itemnum in ( "+
									"select itemnum from itemorginfo where "+
									"orgid=:orgid and itemsetid =:itemsetid and status in ("+status+"))");
				// With no location, list items whose org info is active, planning or pending
				// obsolete. At an inventory-type location, list items stocked there with such a
				// status. At any other location, filter only by item set.
				setListCriteria(" itemsetid = :itemsetid and rotating =:YES "+sqlf.format());
			}
			else
			{
				if (asset.isInventoryTypeLocation())
				{
					sqlf = new SqlFormat(asset,
							" and itemnum in ( "+
							"select itemnum from inventory where "+
							"location=:location and siteid=:siteid and itemsetid=:itemsetid and status in ("+status+"))");
					setListCriteria(" itemsetid = :itemsetid and rotating =:YES "+sqlf.format());

				}
				else
				{
					setListCriteria(" itemsetid = :itemsetid and rotating =:YES");
				}
			}
		}
		return super.getList();
	}

	public MboSetRemote smartFind(String sourceObj, String value, boolean exact) throws MXException, RemoteException
	{
		MboValue mbv = getMboValue();
		MboRemote asset = mbv.getMbo();
		// Temporary set named per source object. Inventory rows are also filtered by site, because
		// they exist for each site.
		MboSetRemote invSet =  asset.getMboSet("$$tempset" + sourceObj, sourceObj, "1=1");
		if(exact)
			invSet.setQbeExactMatch(true);
		else
			invSet.setQbeExactMatch(false);

		if(!sourceObj.equalsIgnoreCase("INVENTORY") ){
			invSet.setQbe("itemnum", mbv.getString());
			invSet.setQbe("itemsetid", asset.getString("itemsetid"));
		}
		else
		{
			invSet.setQbe("itemnum", mbv.getString());
			invSet.setQbe("itemsetid", asset.getString("itemsetid"));
			invSet.setQbe("siteid", asset.getString("siteid"));
		}
		invSet.reset();
		return invSet;
	}
}
