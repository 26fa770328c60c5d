/*
 * Handles the item number on an MR line. When an item is entered, `action` copies the item's
 * commodity, description, GL account, inspection flag and classification onto the line. It also
 * looks for a storeroom that stocks the item and checks the item or inventory status. `action`
 * first reads `storeloc` and `storelocsite` into fields, then `findAndSetStoreLoc` tries candidate
 * storerooms through `existStockedAndSet`, which writes the first stocked match back to the line.
 * The storeroom list is cached on the owning `MRLineSet`, so later lines reuse it. `validate` and
 * `getList` apply matching rules: the item type must fit the line type, and the status must be
 * ACTIVE, PLANNING or PENDOBS.
 */
package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.app.inventory.InventoryRemote;
import psdi.app.item.FldItemnum;
import psdi.app.item.ItemRemote;
import psdi.app.location.LocationServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldMRLineItemnum extends FldItemnum
{
	InventoryRemote inventoryMbo = null;
	/**
	 * Working copies read at the start of `action` and updated by the storeroom search;
	 * `storelocsite` is written back to the line after the search.
	 */
	String storelocsite = null;
	String storeloc = null;

	public FldMRLineItemnum(MboValue mbv) throws MXException
	{
		super(mbv);
		// Maps the line's `storelocsite`, `storeloc` and `itemnum` to the inventory `siteid`,
		// `location` and `itemnum`.
		setKeyMap("inventory", new String[]
		{ "storelocsite", "storeloc", "itemnum" }, new String[]
		{ "siteid", "location", "itemnum" });
	
	}
	public void action() throws MXException, RemoteException
	{
		storelocsite = getMboValue("storelocsite").getString();
		storeloc = getMboValue("storeloc").getString();
		
		MRLine mrline = (MRLine) this.getMboValue().getMbo();
		
		mrline.setNullValuesToSomeMRLineAttributes();

		// Clearing the item also clears the classification and does no item lookups.
		if (this.getMboValue().isNull())
		{
			mrline.setValueNull("classstructureid", 3L);
			return;
		}
		// A new special-order line has no item record, since `validate` rejects one, so the item
		// lookup below would find nothing and throw.
		if ((mrline.toBeAdded() && mrline.getInternalLineType().equalsIgnoreCase("SPORDER")))
			return;

		// The field's own relationship set holds the matching item; a null here means the number
		// matched no item.
		MboRemote itemMbo = getMboSet().getMbo(0);
		
		if (itemMbo == null)
			throw new MXApplicationException("mr", "itemnum");

		// Condition code stays editable only for condition-enabled items.
		mrline.setFieldFlag("conditioncode", READONLY, !((ItemRemote) itemMbo).isConditionEnabled());
		mrline.setValue("commoditygroup", itemMbo.getString("commoditygroup"), 11L);
		mrline.setValue("commodity", itemMbo.getString("commodity"), 11L);

		MboRemote itemOrg = mrline.getMboSet("ITEMORGINFO").getMbo(0);
		if (itemOrg != null)
		{
			// For line types other than ITEM, the debit account comes from the item's
			// organization-level GL account.
			if (!mrline.getInternalLineType().equalsIgnoreCase("ITEM"))
				mrline.setValue("gldebitacct", itemOrg.getString("glaccount"), NOACCESSCHECK);
			
			String itemOrgCategory = getTranslator().toInternalString("CATEGORY", itemOrg.getString("category"));
			// When the internal category is NS, the storeroom is cleared and locked, so the search
			// below starts with no entered storeroom to check.
			if (itemOrgCategory != null && itemOrgCategory.compareTo("NS") == 0)
			{
				mrline.setValueNull("STORELOC");
				mrline.setFieldFlag("STORELOC", READONLY, true);
			}

		}

		// When no stocked storeroom is found, `calcDirectReq(null)` is run instead.
		if (!findAndSetStoreLoc())
			mrline.calcDirectReq(null);

		mrline.setValue("storelocsite", storelocsite, 11L);
		
		String description = getMboSet().getMbo(0).getString("description");
		
		// Truncates the description to the line's column length. For example, a 120-character item
		// description on a 100-character column keeps the first 100 characters.
		if (getMboSet().getMbo(0).getString("description").length() > getMboValue().getMbo().getMboValueData("description").getLength())
		{
			description = description.substring(0, getMboValue().getMbo().getMboValueData("description").getLength());
		}

		mrline.setValue("description", description, NOACCESSCHECK);
		
		// The long description is copied only when the item has a non-blank one, so a blank value
		// never overwrites the line's text.
		if (!itemMbo.isNull("description_longdescription") && !itemMbo.getString("description_longdescription").equals(""))
			mrline.setValue("description_longdescription", getMboSet().getMbo(0).getString("description_longdescription"), NOACCESSCHECK);

		mrline.setFieldFlag("description", READONLY, false);
		mrline.setFieldFlag("description", REQUIRED, false);

		// Unit cost is recalculated only for lines without a vendor.
		if (mrline.isNull("vendor"))
			mrline.calculateUnitCost();

		mrline.updateGlAccount();


	  
	    // Reads the item again by the line's `itemnum` and `itemsetid`. Its inspection flag is
	    // copied, and it is locked on when true.
	    String where_clause ="itemnum = :itemnum and itemsetid=:itemsetid";
	    MboSetRemote itemSet = mrline.getMboSet("InspectionRequired","ITEM",where_clause);
	    mrline.setValue("InspectionRequired", itemSet.getMbo(0).getString("InspectionRequired"), NOACCESSCHECK);
	    if(itemSet.getMbo(0).getBoolean("inspectionrequired"))
	    {
	        mrline.setFieldFlag("inspectionrequired", READONLY, true);
	    }
		
	    // With no storeroom, the item needs an `ITEMORGINFOSTATUS` record. With a storeroom, the
	    // first inventory record's internal status must not be OBSOLETE or PENDING.
	    if (mrline.getString("storeloc").equals("") && !mrline.getString("itemnum").equals(""))
		{
			MboSetRemote itemOrgSet = mrline.getMboSet("ITEMORGINFOSTATUS");
			if (itemOrgSet.isEmpty())
			{
				String[] params =
				{ mrline.getString("itemnum"), "Item/Organization" };
				// With bidi enabled, the item number in the message is rebuilt for display in the
				// user's language.
				if (psdi.util.BidiUtils.isBidiEnabled())
					params[0] = psdi.util.BidiUtils.buildAndPush(mrline.getName(), "itemnum", params[0], mrline.getUserInfo().getLangCode());
				throw new MXApplicationException("item", "ActionNotAllowedInvalidStatus", params);
			}
		}
		else
		{
			MboSetRemote invSet = mrline.getMboSet("INVENTORY");
			if (!invSet.isEmpty())
			{
				String maxStatus = this.getTranslator().toInternalString("ITEMSTATUS", invSet.getMbo(0).getString("status"));

				if (maxStatus.equals("OBSOLETE") || maxStatus.equals("PENDING"))
				{
					String[] param =
					{ this.getMboValue().getMbo().getString("itemnum"), "Inventory" };
					if (psdi.util.BidiUtils.isBidiEnabled())
						param[0] = psdi.util.BidiUtils.buildAndPush(this.getMboValue().getMbo().getName(), "itemnum", param[0], this.getMboValue().getMbo().getUserInfo().getLangCode());
					throw new MXApplicationException("item", "ActionNotAllowedInvalidStatus", param);
				}
			}
		}

		// An item with a classification imposes it on the line and locks the classification
		// fields.
		if (!itemMbo.getString("classstructureid").equals(""))
		{

			try
			{

				// Reset classstructureid first when it already equals the item's class.
				if(mrline.getString("classstructureid").equalsIgnoreCase(itemMbo.getString("classstructureid")))
				{
					mrline.setValueNull("classstructureid", 3L);
				}
				mrline.setValue("classstructureid", itemMbo.getString("classstructureid"), NOACCESSCHECK);
				mrline.setFieldFlag("classstructureid", READONLY, true);
				mrline.setFieldFlag("CLASSSTRUCTURE.HIERARCHYPATH", READONLY, true);
				mrline.setFieldFlag("CLASSSTRUCTURE.description_class", READONLY, true);
			}

			catch (MXException e)
			{
				if (e.getErrorKey().equalsIgnoreCase("cannotBeUsed"))
					mrline.setValueNull("classstructureid", 3L);
			}
		}
		else
		{
			// An item with no classification clears the line's.
			mrline.setValueNull("classstructureid", NOACCESSCHECK);
		}
		
		
	}

	/**
	 * Search order: (1) the owner's default storeroom and site, only when the line has no store
	 * site; (2) an entered storeroom, whose result is final; (3) the default storeroom on the test
	 * site; (4) each cached storeroom on the test site; (5) each cached storeroom on the line's
	 * own site. Returns true on the first hit, and `existStockedAndSet` has then already set the
	 * line's fields.
	 */
	private boolean findAndSetStoreLoc() throws MXException, RemoteException
	{
		MRLine mrline = (MRLine) getMboValue().getMbo();
		String defStore = mrline.owner.getDefaultStoreLoc();
		String defStoreSite = mrline.owner.getDefaultStoreLocSite();

		if (defStore != null && defStore.length() > 0)
		{
			if (storelocsite == null || storelocsite.equals(""))
			{
				if (existStockedAndSet(mrline, defStore, defStoreSite))
				{
					storelocsite = mrline.owner.getDefaultStoreLocSite();
					return true;
				}
			}
		}

		// An entered storeroom is the only candidate checked; no other storeroom is tried.
		if (storeloc != null && storeloc.length() > 0)
		{
		    if (existStockedAndSet(mrline, storeloc, storelocsite))
		        return true;
		    else
			return false;
		}

		MboSetRemote storerooms = null;

		// The storeroom list is fetched once per line set from the LOCATION service and kept on
		// the set for every later line.
		if (((MRLineSet) getMboValue().getMbo().getThisMboSet()).storerooms == null)
		{
			
			storerooms = ((LocationServiceRemote) psdi.server.MXServer.getMXServer().lookup("LOCATION")).getStoreLocations(getMboValue().getMbo().getUserInfo());

			int i = 0;

			// Steps through the rows until `getMbo` returns null, so every storeroom is reached
			// before the set is closed and cached.
			while (storerooms.getMbo(i) != null)
			{
				i++;
			}

			storerooms.close();

			((MRLineSet) getMboValue().getMbo().getThisMboSet()).storerooms = storerooms;
		}
		else
			storerooms = ((MRLineSet) getMboValue().getMbo().getThisMboSet()).storerooms;

		MboRemote storeroom = null;
		
		// Example: default store site S2 and line site S1 search S2 in the first loop and S1 in
		// the second. With no default store site, both loops search S1.
		String insertSiteId = getMboValue().getMbo().getString("siteid");
		String testSiteId = "";

		// try storesite first
		if (defStoreSite != null && defStoreSite.length() > 0)
			testSiteId = defStoreSite;
		else
			testSiteId = insertSiteId;

		
		// first look on this store site for the defstore
		if (defStore != null && defStore.length() > 0)
		{
			if (existStockedAndSet(mrline, defStore, testSiteId))
			{
				storelocsite = testSiteId;
				storeloc = defStore;
				return true;
			}
		}
		
		// then look through all storerooms on that store site
		
		int i = 0;
		// Each loop ends when `getMbo` returns null past the last cached row.
		while ((storeroom = ((MRLineSet) getMboValue().getMbo().getThisMboSet()).storerooms.getMbo(i)) != null)
		{
		    if (existStockedAndSet(mrline, storeroom.getString("location"), testSiteId))
		    {
		        storelocsite = testSiteId;
	           	storeloc = storeroom.getString("location");
		        return true;
	        }
		    i++;
		}
		
		// then try the insertSiteId;
		
        i = 0;
        while ((storeroom = ((MRLineSet) getMboValue().getMbo().getThisMboSet()).storerooms.getMbo(i)) != null)
        {
            if (existStockedAndSet(mrline, storeroom.getString("location"), insertSiteId))
            {
                storelocsite = insertSiteId;
                storeloc = storeroom.getString("location");
                return true;
            }
            i++;
        }
	
		return false;
	}

	/**
	 * Looks for inventory of the line's item at the given storeroom and site with status ACTIVE,
	 * PLANNING or PENDOBS, translated to external values. Only the first match is examined.
	 */
	private boolean existStockedAndSet(MRLine mrline, String storeroom, String siteId) throws MXException, RemoteException
	{
		String[] statusList =
		{ "ACTIVE", "PLANNING", "PENDOBS" };
		String validStatus = getTranslator().toExternalList("ITEMSTATUS", statusList);

		SqlFormat sqf = new SqlFormat(mrline, "itemnum = :itemnum and location = :1 and siteid = :2 and status in (" + validStatus + ")");
		sqf.setObject(1, "INVENTORY", "LOCATION", storeroom);
		sqf.setObject(2, "INVENTORY", "SITEID", siteId);
		MboSetRemote invSet = mrline.getMboSet("$mrLineInventoryCheckDefaultStore", "INVENTORY", sqf.format());
		if (!invSet.isEmpty())
		{
			InventoryRemote inventory = (InventoryRemote) invSet.getMbo(0);
			// When the organization's INVREORDERCAT setting is true, the inventory reorder flag
			// decides; otherwise `isStocked` decides.
			boolean invReorderCat = mrline.getMboServer().getMaxVar().getBoolean("INVREORDERCAT", mrline.getString("orgid"));
			boolean reorderFlag = inventory.isStocked();
			if (invReorderCat)
			{
				reorderFlag = inventory.getBoolean("reorder");
			}
			if (reorderFlag)
			{
				// The site is set before the storeroom, so the storeroom value lands on the chosen
				// site.
				getMboValue("storelocsite").setValue(siteId, 11L);
				getMboValue("storeloc").setValue(storeroom, 2L);
				return true;
			}
		}
		return false;
	}

	public void validate() throws MXException, RemoteException
	{
		// An empty item number passes without checks.
		if (getMboValue().isNull())
		{
			return;
		}
		MRLineRemote mrLine = (MRLineRemote) getMboValue().getMbo();

		String maxLineType = mrLine.getInternalLineType();

		
		MboSetRemote itemSetRemote = mrLine.getMboSet("ITEM");
		Object[] params =
		{ getMboValue().getString() };
		// A special-order line must name an item that has no ITEM record, and it skips the
		// remaining checks.
		if (maxLineType.equalsIgnoreCase("SPORDER"))
		{
			if (!itemSetRemote.isEmpty())
			{
				throw new MXApplicationException("po", "itemused");
			}
			return;
		}
		super.validate();
		// The item's type must be one whose synonym maps to the line's internal line type.
		SqlFormat sqlf = new SqlFormat(mrLine, "itemnum = :itemnum and itemsetid = :itemsetid and itemtype in (select value from synonymdomain where domainid='ITEMTYPE' and maxvalue=:1)");
		sqlf.setObject(1, "ITEM", "itemtype", maxLineType);
		itemSetRemote = mrLine.getMboSet("$itemtype", "ITEM", sqlf.format());
		if (itemSetRemote.isEmpty())
			throw new MXApplicationException("po", "itemtype", params);

		String[] statusList =
		{ "ACTIVE", "PLANNING", "PENDOBS" };
		String validStatus = getTranslator().toExternalList("ITEMSTATUS", statusList);
		
		// With a storeroom, inventory with a valid status must exist there. The relationship name
		// carries the item number, giving each item its own set.
		if(!mrLine.getString("storeloc").equals(""))
		{
			// Example: a null `storelocsite` makes the clause read `siteid=:siteid`, using the
			// line's own site.
			String siteAttr = (!mrLine.isNull("storelocsite")) ? "storelocsite" : "siteid";
		    sqlf = new SqlFormat(mrLine, " itemnum=:itemnum and location=:storeloc and siteid=:"+ siteAttr +
		        " and itemsetid=:itemsetid and status in ( " + validStatus + ")");
			MboSetRemote invSet = mrLine.getMboSet("$INVSTORELOC" + mrLine.getString("itemnum"), "INVENTORY", sqlf.format());
			if(invSet.isEmpty())
			{
				String[] param = { mrLine.getString("itemnum"), "Inventory" };
				if (psdi.util.BidiUtils.isBidiEnabled())
					param[0] = psdi.util.BidiUtils.buildAndPush(mrLine.getName(), "itemnum", param[0], mrLine.getUserInfo().getLangCode());
				throw new MXApplicationException("item", "ActionNotAllowedInvalidStatus", param);
			}
		}
		else
		{
			MboSetRemote itemOrgSet = mrLine.getMboSet("ITEMORGINFOSTATUS");
			if (itemOrgSet.isEmpty())
			{
				String[] param = { mrLine.getString("itemnum"), "Item/Organization" };
				if (psdi.util.BidiUtils.isBidiEnabled())
					param[0] = psdi.util.BidiUtils.buildAndPush(mrLine.getName(), "itemnum", param[0], mrLine.getUserInfo().getLangCode());
				throw new MXApplicationException("item", "ActionNotAllowedInvalidStatus", param);
			}
		}
		
	}

	public MboSetRemote getList() throws MXException, RemoteException
	{
		MboRemote mrLine = getMboValue().getMbo();
		SqlFormat sqlf = null;
		String[] statusList =
		{ "ACTIVE", "PLANNING", "PENDOBS" };
		String validStatus = getTranslator().toExternalList("ITEMSTATUS", statusList);
		// A zombie value has no real line, so the list shows ITEM, TOOL and STDSERVICE items with
		// a valid status.
		if (!getMboValue().getMbo().isZombie())
		{
			String maxLineType = getTranslator().toInternalString("LINETYPE", mrLine.getString("linetype"));
			// Without a storeroom, the list shows items of the line's type with a valid status.
			// With one, it shows only items that have valid-status inventory at that storeroom.
			if (getMboValue("storeloc").isNull())
			{
			sqlf = new SqlFormat(mrLine, " itemsetid=:itemsetid and itemtype in (select value from synonymdomain where domainid='ITEMTYPE' and maxvalue=:1) and status in (" + validStatus + ")");
			}
			else
			{
		        String siteAttr = (!mrLine.isNull("storelocsite")) ? "storelocsite" : "siteid";
				sqlf = new SqlFormat(mrLine, " exists (select itemnum from inventory where item.itemnum = inventory.itemnum and item.itemsetid = inventory.itemsetid and "+
                    "location = :storeloc and siteid=:"+ siteAttr 
			    +" and status in (" + validStatus + ")) and itemtype in (select value from synonymdomain where domainid='ITEMTYPE' and maxvalue=:1)");
			}
			sqlf.setObject(1, "ITEM", "itemtype", maxLineType);
		}
		else
		{
			sqlf = new SqlFormat(mrLine, " itemtype in (select value from synonymdomain where domainid='ITEMTYPE' and maxvalue in ('ITEM', 'TOOL', 'STDSERVICE')) and status in (" + validStatus + ")");
		}
		this.setListCriteria(sqlf.format());
		return super.getList();
	}

	public String[] getAppLink() throws MXException, RemoteException
	{
		MboRemote mbo = this.getMboValue().getMbo();
		if (!mbo.isNull("linetype"))
		{
			MRLineRemote mrLine = (MRLineRemote) mbo;
			String maxLineType = this.getTranslator().toInternalString("LINETYPE", mrLine.getString("linetype"));
			if (maxLineType.equals("ITEM"))
				return new String[]
				{ "inventor", "item" };
			else if (maxLineType.equals("STDSERVICE"))
				return new String[]
				{ "srvitem" };
			else if (maxLineType.equals("TOOL"))
				return new String[]
				{ "tool", "toolinv" };
			else
				return super.getAppLink();
		}
		else
			return new String[]
			{ "item", "srvitem", "tool" };
	}
}
