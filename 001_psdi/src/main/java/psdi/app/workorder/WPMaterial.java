/*
 * Business object for one material line of a work plan: it sets which fields are read-only or
 * required from the line type, the direct-request flag and the storeroom, fills defaults on add
 * and validates before save. On save, a new special-order line may create its item, and
 * reservations are rebuilt through the owning WPMaterialSet. The updateInvReserveCalled flag makes
 * later saves first delete reservations created earlier. Delete and undelete restore or remove the
 * reservation, adjust the work order's material totals and can move its status between WMATL and
 * APPR. supplyStoreroom fills an empty storeroom from a chain of defaults. The String setValue
 * override records changed lines of an approved work order in the set's modified vector.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.app.currency.CurrencyServiceRemote;
import psdi.app.inventory.InvReserveRemote;
import psdi.app.inventory.InventoryRemote;
import psdi.app.signature.SignatureServiceRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.security.ProfileRemote;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.DJPConstants;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Line-type rules are keyed on internal values from the LINETYPE domain (ITEM, MATERIAL, SPORDER,
 * EXTERNAL), always translated from the displayed value before comparing.
 */
public class WPMaterial extends WPItem implements WPMaterialRemote
{
    // holds the newly created modified WPMaterial for later retrieval
    MboRemote modifiedWPMaterial = null;

    /**
     * Keeps only the reference passed in; a later call replaces it, and the getter returns null
     * until the first call.
     */
    public void saveNewModifiedWPMaterial(MboRemote mbo)
    {
        modifiedWPMaterial = mbo;
    }

    public MboRemote getNewModifiedWPMaterial()
    {

        return modifiedWPMaterial;

    }

    /**
     * Constructor
     * 
     * @param ms
     *            MboSet the result set
     */
    public WPMaterial(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Sets the initial read-only and required flags of the fields
     */
    public void init() throws MXException
    {
        // The parent's flags are set first so the rules below can override them.
        super.init();

        // These fields stay read-only whatever the line type or direct-request setting.
        String alwaysReadonlies[] = { "wonum",
                                     "vendorunitcost",
                                     "linecost",
                                     "unitcosthaschanged",
                                     "pr",
                                     "prlinenum",
                                     "manufacturer",
                                     "modelnum",
                                     "catalogcode",
                                     "orderunit",
                                     "vendorpackcode",
                                     "vendorpackquantity",
                                     "vendorwarehouse",
                                     "REQUESTNUM",
										"conditioncode"};
        setFieldFlag(alwaysReadonlies, MboConstants.READONLY, true);

        
        // If either the storeroom location or its site is empty, the reservation type is locked
        // and no required date is demanded.
        if ((getMboValue("location").isNull()) || (getMboValue("storelocsite").isNull()))
        {
            getMboValue("restype").setFlag(MboConstants.READONLY, true);
            getMboValue("requiredate").setFlag(MboConstants.REQUIRED, false);
        }
        else
        {
            getMboValue("restype").setFlag(MboConstants.READONLY, false);
            try
            {
                // The displayed reservation type is mapped to its internal value; only AUTOMATIC
                // makes the required date mandatory, and a RemoteException during the lookup also
                // makes it mandatory.
                String internalValue = getTranslator().toInternalString("displayrestype", getString("restype"));
                if (internalValue != null && internalValue.compareTo("AUTOMATIC") == 0)
                {
                    getMboValue("requiredate").setFlag(MboConstants.REQUIRED, true);
                }
                else
                {
                    setFieldFlag("requiredate", MboConstants.REQUIRED, false);
                }
            }
            catch (RemoteException re)
            {
                getMboValue("requiredate").setFlag(MboConstants.REQUIRED, true);
            }
        }
        
        try
        {
        	// Any exception from here down is only logged at debug level, so flags already set
        	// before the failure are kept and the PR check below still runs.
        	String maxLineType = getTranslator().toInternalString("linetype", getString("linetype"));
        	// new item lines keep their default flags
        	if (toBeAdded() && maxLineType.equalsIgnoreCase("ITEM"))
            {
                return;
            }
            // Direct-request lines take requester, date, vendor and order unit from the user,
            // while storeroom location, site and condition code are locked and no longer required.
            if (getBoolean("directreq"))
            {
                getMboValue("RequestBy").setReadOnly(false);
                getMboValue("RequireDate").setReadOnly(false);
                getMboValue("Vendor").setReadOnly(false);
                getMboValue("OrderUnit").setReadOnly(false);
                getMboValue("Location").setReadOnly(true);
                getMboValue("Location").setRequired(false);
                getMboValue("storelocsite").setReadOnly(true);
                getMboValue("storelocsite").setRequired(false);
                getMboValue("conditioncode").setReadOnly(true);
                getMboValue("conditioncode").setRequired(false);
            }
            // For ITEM lines the item number is editable and the description is read-only.
            if (maxLineType.equalsIgnoreCase("ITEM"))
            {
                setFieldFlag("itemnum", MboConstants.READONLY, false);
                setFieldFlag("description", MboConstants.READONLY, true);
                setFieldFlag("directreq", MboConstants.READONLY, false);
            }
            // EXTERNAL lines lock cost, description, quantity, vendor, item and location in
            // addition to the fixed read-only list above.
            if (maxLineType.equalsIgnoreCase("EXTERNAL"))
            {
                String mktplcItemReadonlies[] = { "unitcost", "description", "itemqty", "vendor", "itemnum", "location" };
                setFieldFlag(mktplcItemReadonlies, MboConstants.READONLY, true);
            }
            else if (maxLineType.equalsIgnoreCase("MATERIAL") || maxLineType.equalsIgnoreCase("SPORDER"))
            {
                setFieldFlag("itemnum", MboConstants.READONLY, true);
                getMboValue("itemnum").setRequired(false);
                setFieldFlag("description", MboConstants.READONLY, false);
                if (maxLineType.equalsIgnoreCase("MATERIAL"))
                {
                    setFieldFlag("description", MboConstants.REQUIRED, true);
                }
                setFieldFlag("directreq", MboConstants.READONLY, true);
            }
        }
        catch (Exception e)
        {
            if (getMboLogger().isDebugEnabled())
            {
                getMboLogger().debug(e);
            }
        }        
        
        // Once a PR is recorded, the whole record becomes read-only, which overrides every field
        // flag set above.
        if (!getMboValue("pr").isNull())
        {
            setFlag(MboConstants.READONLY, true);
        }
    }

    public void add() throws MXException, RemoteException
    {
        // The parent sets its defaults first; the values below then fill or overwrite the
        // material-specific fields.
        super.add();
        setValue("unitcosthaschanged", false, 11L);
        // The line type defaults to the external value that the LINETYPE domain maps to ITEM.
        setValue("linetype", getTranslator().toExternalDefaultValue("LINETYPE", "ITEM", this),
                3L);
        setValue("RequestBy", getUserInfo().getPersonId(), 11L);

        // AUTOMATIC is used only when the restype attribute has no configured default of its own.
        String restType = getMboValue("restype").getMboValueInfo().getDefaultValue();
        if (restType == null || restType.equals(""))
        {
            setValue("restype", getTranslator().toExternalDefaultValue("DISPLAYRESTYPE", "AUTOMATIC", this),
                    MboConstants.NOACCESSCHECK);
        }
		// With a work order owner, the storeroom site defaults to the order's site. The required
		// date takes the first non-null of SchedStart, then TargStartDate, then the server's
		// current date. For example, an order with no SchedStart but a TargStartDate uses
		// TargStartDate.
		MboRemote woOwner = getWoOwner();
		if ( woOwner != null )
        {
			setValue("storelocsite", woOwner.getString("siteid"), 11L);
			Date requiredDate;
			if ( (!woOwner.isNull("SchedStart")) )
            {
				 requiredDate = woOwner.getDate("SchedStart");
			} 
            else if ( !woOwner.isNull("TargStartDate") )
            {
				 requiredDate = woOwner.getDate("TargStartDate");
			}
            else
            {
				 requiredDate = MXServer.getMXServer().getDate();
			}
			setValue("requiredate", requiredDate, 11L);
		}
        
    }

    /**
     * Save Workorder Material
     */
    public void save() throws MXException, RemoteException
    {
        // The parent save runs before the item creation and reservation work below.
        super.save();
        String maxLineType = getTranslator().toInternalString("LINETYPE", getString("linetype"));
        // Only a new special-order line can create an item, and only when the ITEM relationship
        // finds none.
        if (toBeAdded() && maxLineType.equalsIgnoreCase("SPORDER"))
        {
            // create the item if it doesn't exist yet
            MboSetRemote itemSet = getMboSet("ITEM");
            // This return also skips the reservation deletion and update below for this save.
            if (!itemSet.isEmpty())
            {
                return;
            }
            // The where clause 1=2 matches no rows, so the $item set starts empty and serves only
            // to add the new item.
            SqlFormat sqlf = new SqlFormat("1=2");
            itemSet = getMboSet("$item", "ITEM", sqlf.format());
            // generate an itemnum if none is given
            MboRemote item = itemSet.add();
            // A blank itemnum gets an autokey; otherwise the item takes this line's itemnum. In
            // both cases it copies the description.
            if (this.isNull("itemnum"))
            {
                item.generateAutoKey();
            }
            else
            {
                item.setValue("itemnum", this.getString("itemnum"), 11L);
            }
            item.setValue("description", this.getString("description"), 11L);
        }

        // if modifying or deleting a WP material and some INVRESERVE records
        // needs to be deleted
        if (!toBeAdded() && updateInvReserveCalled)
        {
            // On a later save of an existing line, reservations this line created earlier in the
            // set are removed before updateInvReserve rebuilds them, so they are not doubled.
            deleteCreatedInvReserves();
        }
        // material lines owned by a PR line don't update reservations
        if (!getOwner().isBasedOn("PRLINE"))
        {
            ((WPMaterialSet) getThisMboSet()).updateInvReserve(this);
            // Set only after the first reservation update, so the deletion step above never runs
            // on the first save.
            updateInvReserveCalled = true;
        }
    }

    /**
     * Validate data
     */
    public void appValidate() throws MXException, RemoteException
    {
        super.appValidate();
        // A line that is not a direct request or EXTERNAL must name a storeroom location.
        if (needsStoreroom())
            throw new MXApplicationException("workorder", "LocMissing");

        // check to see if siteid is filled in for storeroom
        if (!this.isNull("location") && this.isNull("storelocsite"))
        {
            // A storeroom location without its site is rejected.
            throw new MXApplicationException("workorder", "needstoreroomsite");
        }

        MboValue conditionCodeMbv = getMboValue("conditioncode");
        // The REQUIRED flag on conditioncode is set by rules such as setFieldsFlagInDuplicate, so
        // it is enforced here explicitly with the column title in the message.
        if (conditionCodeMbv.isFlagSet(MboConstants.REQUIRED))
            if (conditionCodeMbv.isNull())
                throw new MXApplicationException("system", "null", new String[] { conditionCodeMbv.getColumnTitle() });

        // ITEM lines must have an item number and MATERIAL lines a description; SPORDER and
        // EXTERNAL lines have neither check here.
        String maxLineType = getTranslator().toInternalString("LINETYPE", getString("linetype"));
        if (maxLineType.equalsIgnoreCase("ITEM"))
        {
            if (this.isNull("itemnum"))
            {
                throw new MXApplicationException("workorder", "NoItemForLineType");
            }
        }
        if (maxLineType.equalsIgnoreCase("MATERIAL"))
        {
            if (this.isNull("description"))
            {
                throw new MXApplicationException("workorder", "DescriptionRequired");
            }
        }

        if (toBeAdded())
        {
            // Hazard data is copied only for lines not yet saved.
            copyHazardForItem();
        }

    }

    public boolean needsStoreroom() throws MXException, RemoteException
    {
        // True only when all three hold. For example, a non-direct ITEM line with no location
        // returns true, while the same line with DirectReq set returns false.
        String linetype = getTranslator().toInternalString("linetype", getString("linetype"));
        return (!getBoolean("DirectReq") && !linetype.equalsIgnoreCase("EXTERNAL") && isNull("Location"));
    }

    public void canDelete() throws MXException
    {
        try
        {
            // Any MATUSETRANS record for this line blocks deletion. A RemoteException during the
            // check is only logged, so deletion then goes ahead.
            if (!getMboSet("MATUSETRANS").isEmpty())
            {
                throw new MXAccessException("workorder", "deletewpmaterial");
            }
        }
        catch (RemoteException re)
        {
            if (getMboLogger().isDebugEnabled())
            {
                getMboLogger().debug(re);
            }
        }

    }

    /**
     * Refresh unit cost from inventory
     */
    public void refreshRate() throws MXException, RemoteException
    {
        // A manually changed unit cost is kept, unless the line is marked for deletion.
        if (getMboValue("unitcosthaschanged").getBoolean() && (!toBeDeleted()))
        {
            return;
        }
        // a capitalized item keeps its existing cost
        if (getDouble("UnitCost") != 0)
        {
            // A nonzero cost on a capitalized item is also kept; a zero cost always goes on to the
            // inventory lookup.
            MboSetRemote isCapItem = getMboSet("IsCapItem", "ITEM",
                    "itemnum = :itemnum and itemsetid=:itemsetid and capitalized=:yes");
            if (!isCapItem.isEmpty())
            {
                return;
            }
        }

        getItemCostFromInventory();
    }

    public void getItemCostFromInventory() throws MXException, RemoteException
    {
        // Without location, item and storeroom site there is no inventory record to read, and the
        // cost is left unchanged.
        if (isNull("location") || isNull("itemnum") || isNull("storelocsite"))
        {
            return;
        }
        double value = 0;
        MboSetRemote invSet = getMboSet("INVENTORY");
        if (invSet.isEmpty())
        {
            return;
        }
        InventoryRemote invMbo = ((InventoryRemote) invSet.getMbo(0));
        if (invMbo != null)
        {
			// The cost comes from the first inventory row's default issue cost for this line's
			// condition code. A null row leaves value at 0, which is still written.
			value = invMbo.getDefaultIssueCost(getString("conditioncode"));
        }
        setValue("unitcost", value, MboConstants.NOACCESSCHECK);
        // The flag is cleared because the cost now matches inventory, so later refreshRate calls
        // will reload it.
        setValue("unitcosthaschanged", false, MboConstants.NOACCESSCHECK);
    }

    /**
     * This is called to update the estimate total
     */
    public void updateEstimateTotal(double delta) throws MXException, RemoteException
    {
        // Looks up the work order for this line's TaskId under the owning order, falling back to
        // the owner's parent. The delta is then added to its EstMatCost, so 100 plus a delta of
        // -25 gives 75.
        MboRemote woOwner = getWoOwner();
        MboRemote refWo = ((WO) woOwner).getWOforTask(getString("TaskId"));
        if (refWo == null)
        {
        			refWo = ((WO) woOwner).getParentMbo().getWOforTask(getString("TaskId"));
        }
        double newTotal = refWo.getDouble("EstMatCost") + delta;
        refWo.setValue("EstMatCost", newTotal, MboConstants.NOACCESSCHECK);
    }

    public void setEstCost(MboRemote wo, double lineCost) throws MXException, RemoteException
    {
        // Adds lineCost to the given order's current EstMatCost; a negative lineCost lowers it.
        double newTotal = wo.getDouble("EstMatCost") + lineCost;
        wo.setValue("EstMatCost", newTotal, MboConstants.NOACCESSCHECK);
    }

    /**
     * Deletes the material line, its reservation and updates the work order
     */
    public void delete(long accessModifier) throws MXException, RemoteException
    {
        // The parent delete runs first; the matching reservation found by the set is then marked
        // for deletion too.
        super.delete(accessModifier);
        WPMaterialSet wpMatSet = (WPMaterialSet) getThisMboSet();

        MboRemote reservation = wpMatSet.findReservation(this);
        if (reservation != null)
        {
            reservation.delete();
        }

        MboRemote refWo = getWoOwner();
        MboRemote woParent = ((WO) getOwner()).getParentMbo();
        // Totals are updated with false here and with true in undelete.
        updateTotals(refWo, false);
        String hazardID = getMaterialsHazardID();
        if (hazardID != null)
        {
            // Hazard information is checked for removal only when this material carries a hazard
            // ID.
            wpMatSet.checkToRemoveHazardInfo(hazardID);
        }
        if (wpMatSet.count(16) == 0)
        {
            // When count(16) gives zero, the parent order's EstMatCost becomes editable again;
            // undelete reverses this.
            woParent.setFieldFlag("EstMatCost", MboConstants.READONLY, false);
        }
        MboRemote woOwner = getOwner();
        // only lines of a new duplicated work order or already saved lines affect the status
        if (!(woOwner != null && woOwner.isBasedOn("WORKORDER") && woOwner.toBeAdded()
                && ((WO) woOwner).getDuplicated())
                && (toBeAdded() || isNew()))
        {

            return;
        }

        //if the associated wo status is Await Material and the availability of the remaining
        //material lines is met, change its WO status to Approved
        String refWoStatus = getTranslator().toInternalString("WOSTATUS", refWo.getString("STATUS"));
        // Only a work order in WMATL status can be moved to APPR by removing a line.
        if (refWoStatus.equalsIgnoreCase("WMATL"))
        {
            boolean ignoreStoreroom = refWo.getBoolean("IGNORESRMAVAIL");
            boolean ignoreDirectIssue = refWo.getBoolean("IGNOREDIAVAIL");

            // With a single line in the set, the decision uses getMbo(0): a direct-request line
            // moves the order to APPR unless direct issue is ignored. Otherwise, unless the
            // storeroom is ignored, the order moves to APPR when that line's quantity exceeds the
            // available balance from this line's first inventory row.
            if (wpMatSet.getSize() == 1)
            {
                //check for direct issue
                if (!ignoreDirectIssue && wpMatSet.getMbo(0).getBoolean("directreq"))
                {
                    //if direct issue and no need to check on storeroom balance, change to Approved status
                    ((WORemote) refWo).changeStatus(
                            ((WO) refWo).getTranslator().toExternalDefaultValue("WOSTATUS", "APPR", refWo),
                            MXServer.getMXServer().getDate(), null, MboConstants.NOACCESSCHECK);
                }
                //check for storeroom balance
                else if (!ignoreStoreroom)
                {
                    InventoryRemote invMbo = null;
                    MboSetRemote invSet = null;
                    double availBalance = 0;

                    invSet = getMboSet("INVENTORY");
                    if (!invSet.isEmpty())
                    {
                        invMbo = ((InventoryRemote) invSet.getMbo(0));
                        if (invMbo != null)
                        {
                            //use calculateAvailableQty in Inventory
                            availBalance = invMbo.calculateAvailableQty();

                            if (wpMatSet.getMbo(0).getDouble("itemqty") > availBalance)
                            {
                                //change the status of the WO to APPR when the quantity exceeds the available balance
                                ((WORemote) refWo).changeStatus(
                                        ((WO) refWo).getTranslator().toExternalDefaultValue("WOSTATUS", "APPR", refWo),
                                        MXServer.getMXServer().getDate(), null, MboConstants.NOACCESSCHECK);
                            }
                        }
                    }
                }

            }
            else
            //check whether the availability of the rest of the material lines is met
            {

                boolean hasMoreDirectIssue = false;
                boolean hasUnavailableWPMaterial = false;

                InventoryRemote invMbo = null;
                MboSetRemote invSet = null;
                double availBalance = 0;
                InvReserveRemote invreserve = null;

                for (int i = 0; i < wpMatSet.getSize(); i++)
                {
                    // Other lines are scanned, skipping this one (matched by wpitemid) and any
                    // marked for deletion; the scan stops at the first line that settles the
                    // outcome.
                    WPMaterialRemote wpMaterial = (WPMaterialRemote) wpMatSet.getMbo(i);
                    if (wpMaterial.getLong("wpitemid") != this.getLong("wpitemid")
                            && (!wpMaterial.toBeDeleted()))
                    {
                        //check INVRESERVE.backordered
                        boolean isBackOrdered = false;
                        // Only the first reservation of each line is checked for a backorder; a
                        // line with no reservation counts as not backordered.
                        invreserve = (InvReserveRemote) wpMaterial.getMboSet("INVRESERVE").getMbo(0);
                        if (invreserve != null)
                        {
                            isBackOrdered = invreserve.isBackOrdered();
                        }

                        // A remaining direct-request line keeps the order waiting, unless direct
                        // issue is ignored.
                        if (!ignoreDirectIssue && wpMaterial.getBoolean("directreq"))
                        {
                            hasMoreDirectIssue = true;
                            break;
                        }
                        else if (ignoreStoreroom && !isBackOrdered)
                        {
                            //if WO ignore Storeroom and the material is not backordered
                            //just skip a healthy material line and get the next value
                            continue;
                        }
                        else
                        //if the wp needs to check for Availability
                        {
                            invSet = wpMaterial.getMboSet("INVENTORY");
                            if (!invSet.isEmpty())
                            {
                                invMbo = ((InventoryRemote) invSet.getMbo(0));
                                if (invMbo != null)
                                {
                                    //use calculateAvailableQty in Inventory
                                    availBalance = invMbo.calculateAvailableQty();

                                    // itemqty is read with getDouble here, as elsewhere, so any
                                    // fractional part of the quantity is kept when it is compared
                                    // with the available balance. For example, 2.5 is short
                                    // against a balance of 2.
                                    if (wpMaterial.getDouble("itemqty") > availBalance)
                                    {
                                        hasUnavailableWPMaterial = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                }
                // The order goes to APPR in three cases. If neither flag is set, no other direct
                // line and no shortage may remain. If only direct issue is ignored, there must be
                // no shortage and the deleted line must not be a direct request. If only the
                // storeroom is ignored, no other direct line may remain and the deleted line must
                // be a direct request. With both flags set, the status is left unchanged.
                if (!ignoreDirectIssue && !ignoreStoreroom && !hasMoreDirectIssue && !hasUnavailableWPMaterial)
                {
                    ((WORemote) refWo).changeStatus(
                            ((WO) refWo).getTranslator().toExternalDefaultValue("WOSTATUS", "APPR", refWo),
                            MXServer.getMXServer().getDate(), null, MboConstants.NOACCESSCHECK);
                }
                else if (ignoreDirectIssue && !ignoreStoreroom && !hasUnavailableWPMaterial
                        && !getBoolean("directreq"))
                {
                    ((WORemote) refWo).changeStatus(
                            ((WO) refWo).getTranslator().toExternalDefaultValue("WOSTATUS", "APPR", refWo),
                            MXServer.getMXServer().getDate(), null, MboConstants.NOACCESSCHECK);
                }
                else if (!ignoreDirectIssue && ignoreStoreroom && !hasMoreDirectIssue && getBoolean("directreq"))
                {
                    ((WORemote) refWo).changeStatus(
                            ((WO) refWo).getTranslator().toExternalDefaultValue("WOSTATUS", "APPR", refWo),
                            MXServer.getMXServer().getDate(), null, MboConstants.NOACCESSCHECK);
                }
            }

        }
    }

    public void undelete() throws MXException, RemoteException
    {
        // Reverses delete: the reservation is restored first, then totals and status.
        WPMaterialSet wpMatSet = (WPMaterialSet) getThisMboSet();

        MboRemote reservation = wpMatSet.findReservation(this);
        if (reservation != null)
        {
            reservation.undelete();
        }

        MboRemote refWo = getWoOwner();
        MboRemote woParent = ((WO) getOwner()).getParentMbo();

        // reset the estimated material cost and make it read-only
        if (wpMatSet.count(16) == 0 )
        {
            
            woParent.setValue("EstMatCost",0,MboConstants.NOACCESSCHECK);        
            woParent.setFieldFlag("EstMatCost", MboConstants.READONLY, true);
        }

        // Totals are added back after the zero reset above, so a set that counted zero starts
        // again from 0.
        updateTotals(refWo, true);
        //if the related wo status is Approved and the availability of the restored line is not met,
        //change its WO status back to Await Material
        String refWoStatus = getTranslator().toInternalString("WOSTATUS", refWo.getString("STATUS"));
        // Only an APPR order can fall back to WMATL when a line is restored. This happens if the
        // line is a direct request while direct issue is counted, or, with the storeroom counted,
        // if its quantity exceeds the first inventory row's available balance.
        if (refWoStatus.equalsIgnoreCase("APPR"))
        {
            boolean ignoreStoreroom = refWo.getBoolean("IGNORESRMAVAIL");
            boolean ignoreDirectIssue = refWo.getBoolean("IGNOREDIAVAIL");
            if (!ignoreDirectIssue && this.getBoolean("directreq"))
            {
                //if direct issue and no need to check on storeroom balance, change to Await Material status
                ((WORemote) refWo).changeStatus(
                        ((WO) refWo).getTranslator().toExternalDefaultValue("WOSTATUS", "WMATL", refWo),
                        MXServer.getMXServer().getDate(), null, MboConstants.NOACCESSCHECK);
            }
            else if (!ignoreStoreroom) //check for storeroom balance
            {
                InventoryRemote invMbo = null;
                MboSetRemote invSet = null;
                double availBalance = 0;

                invSet = getMboSet("INVENTORY");
                if (!invSet.isEmpty())
                {
                    invMbo = ((InventoryRemote) invSet.getMbo(0));
                    if (invMbo != null)
                    {
                        //use calculateAvailableQty in Inventory
                        availBalance = invMbo.calculateAvailableQty();

                        if (this.getDouble("itemqty") > availBalance)
                        {
                            //change the status of the WO to WMATL if there still not enough in the storeroom
                            ((WORemote) refWo).changeStatus(
                                    ((WO) refWo).getTranslator().toExternalDefaultValue("WOSTATUS", "WMATL", refWo),
                                    MXServer.getMXServer().getDate(), null, MboConstants.NOACCESSCHECK);

                        }
                    }
                }

            }
        }
        // The parent undelete runs last, after the reservation, totals and status have been
        // handled.
        super.undelete();
    }

    public void setBaseCurrencyUnitCost(double vendorunitcost) throws MXException, RemoteException
    {
        double unitCost = 0.0;
        //convert to base currency
        Date dateToday = MXServer.getMXServer().getDate();

        CurrencyServiceRemote currService = (CurrencyServiceRemote) MXServer.getMXServer().lookup("CURRENCY");
        String currencyCode = null;

        // Without a vendor, the method returns and UnitCost is left as it was.
        if (this.getMboValue("vendor").isNull())
            return;

        // The vendor's currency is read from the first COMPANY row.
        currencyCode = getMboSet("COMPANY").getMbo(0).getString("currencycode");

        String baseCurrency = currService.getBaseCurrency1(getString("orgid"), getUserInfo());

        // If the organization has no base currency, unitCost stays 0 and 0 is written. Otherwise
        // the vendor cost is multiplied by today's rate, so 8.00 at a rate of 1.25 gives 10.00.
        if (baseCurrency != null && !baseCurrency.equals(""))
        {
            double exchangeRate = currService.getCurrencyExchangeRate(getUserInfo(), currencyCode, baseCurrency,
                    dateToday, getString("orgid"));
            unitCost = exchangeRate * vendorunitcost;
        }

        this.getMboValue("UnitCost").setValue(unitCost, MboConstants.NOACCESSCHECK);
    }

    /**
     * Resets flags on a duplicated line. Order unit is editable only for MATERIAL or
     * direct-request lines, and itemnum and description start as not required before the per-type
     * rules apply.
     */
    public void setFieldsFlagInDuplicate() throws MXException, RemoteException
    {
        String maxLineType = getTranslator().toInternalString("LINETYPE", getString("linetype"));
        if ((maxLineType.equals("MATERIAL")) || (getBoolean("directreq")))
            setFieldFlag("orderunit", MboConstants.READONLY, false);
        else
            setFieldFlag("orderunit", MboConstants.READONLY, true);
        setFieldFlag("itemnum", MboConstants.READONLY, false);
        setFieldFlag("directreq", MboConstants.READONLY, true);
        setFieldFlag("itemnum", MboConstants.REQUIRED, false);
        setFieldFlag("description", MboConstants.REQUIRED, false);

        if (maxLineType.equals("ITEM"))
        {
            setFieldFlag("directreq", MboConstants.READONLY, false);
            setFieldFlag("itemnum", MboConstants.REQUIRED, true);
            setFieldFlag("description", MboConstants.READONLY, true);
        }
        else if (maxLineType.equals("MATERIAL"))
        {
            // MATERIAL, EXTERNAL and SPORDER lines are forced to direct request, so they always
            // take the direct-request branch below.
            setValue("directreq", true, MboConstants.NOACCESSCHECK);

            setFieldFlag("itemnum", MboConstants.READONLY, true);
            setFieldFlag("description", MboConstants.REQUIRED, true);
            setFieldFlag("description", MboConstants.READONLY, false);
        }
        else if (maxLineType.equals("EXTERNAL"))
        {
            setValue("directreq", true, MboConstants.NOACCESSCHECK);
            String mktplcItemReadonlies[] = { "unitcost", "description", "itemqty", "vendor", "itemnum", "manufacturer", "modelnum", "catalogcode",
                                             "location", "vendorpackcode", "vendorpackquantity", "vendorwarehouse" };
            setFieldFlag(mktplcItemReadonlies, MboConstants.READONLY, true);
        }
        else if (maxLineType.equals("SPORDER"))
        {
            setValue("directreq", true, MboConstants.NOACCESSCHECK);
        }

        // Direct lines open the requisition fields and lock storeroom fields; other lines do the
        // reverse and require location and site.
        if (this.getBoolean("directreq"))
        {
            String[] readOnlyFalse =
            { "RequestBy", "RequireDate", "Vendor", "OrderUnit" };
            setFieldFlag(readOnlyFalse, MboConstants.READONLY, false);
            String[] readOnlyTrue =
            { "Location", "storelocsite", "conditioncode" };
            setFieldFlag(readOnlyTrue, MboConstants.READONLY, true);
            String[] requiredFalse =
            { "Location", "storelocsite", "conditioncode" };
            setFieldFlag(requiredFalse, MboConstants.REQUIRED, false);
        }
        else
        {
            String[] readOnlyFalse =
            { "Location", "storelocsite" };
            setFieldFlag(readOnlyFalse, MboConstants.READONLY, false);
            String[] readOnlyTrue =
            { "RequestBy", "RequireDate", "Vendor", "OrderUnit" };
            setFieldFlag(readOnlyTrue, MboConstants.READONLY, true);
            String[] requiredTrue =
            { "Location", "storelocsite" };
            setFieldFlag(requiredTrue, MboConstants.REQUIRED, true);
            // Without an item, the condition code is locked and optional. With an item, it becomes
            // editable and required only when the first ITEM row is condition-enabled; otherwise
            // its flags are left as they were.
            if (this.isNull("itemnum"))
            {
                setFieldFlag("conditioncode",MboConstants.READONLY,true);
                setFieldFlag("conditioncode",MboConstants.REQUIRED,false);
            }
            else
            {
                MboRemote item = this.getMboSet("ITEM").getMbo(0);
                if (item != null)
                {
                	if (item.getBoolean("conditionenabled"))
                    {
						setFieldFlag("conditioncode",MboConstants.READONLY,false);
						setFieldFlag("conditioncode",MboConstants.REQUIRED,true);
                    }
                }	
            }	
        }

        // Reservation type and required date are unlocked only when both location and site hold
        // text.
        if (getString("location").length() > 0 && getString("storelocsite").length() > 0)
        {
            setFieldFlag("restype", MboConstants.READONLY, false);
            setFieldFlag("requiredate", MboConstants.READONLY, false);
        }

        // As in init, only an internal AUTOMATIC reservation type makes the required date
        // mandatory.
        String restype = getTranslator().toInternalString("DISPLAYRESTYPE", getString("restype"));
        if (restype.compareToIgnoreCase("AUTOMATIC") == 0)
        {
            setFieldFlag("requiredate", MboConstants.REQUIRED, true);
        }
        else
        {
            setFieldFlag("requiredate", MboConstants.REQUIRED, false);
        }

    }

    public void copyPlan(MboRemote source) throws MXException, RemoteException
    {
        // The storeroom defaults are applied after the parent copy and before copyValue, so values
        // copied from the source are written after those defaults.
        super.copyPlan(source);

        supplyStoreroom();
        copyValue(source, DJPConstants.attributesToCopyForItem, DJPConstants.attributesToCopyForItem,
                MboConstants.NOACCESSCHECK);
    }

    public void supplyStoreroom() throws RemoteException, MXException
    {
        // needsStoreroom is evaluated once and cleared only when a location is set. Each later
        // source is tried only while it is still true: the owning order's defaults, the user's
        // profile, the user's labor record, then the site's default location.
        boolean needsStoreroom = needsStoreroom();
        WO owningWO = ((WO) getWoOwner());
        // If the owning order is itself owned by a WO, that outer order's default storeroom is
        // used.
        if (owningWO.getOwner() != null && owningWO.getOwner() instanceof WO)
            owningWO = (WO) owningWO.getOwner();
        String storeLoc = owningWO.defaultStoreroom;
        String storeLocSite = owningWO.defaultStoreroomSite;

        if (needsStoreroom)
        {
            try
            {
				// The site is set even when no default location exists, so the last lookup can
				// bind :storelocsite to it.
				if (storeLocSite != null)
					setValue("StoreLocSite", storeLocSite, MboConstants.NOACCESSCHECK);

				if (storeLoc != null)
				{
				 	setValue("location", storeLoc, MboConstants.NOACCESSCHECK);
					needsStoreroom = false;
				}
            }
			catch (Exception e)
            {
                if (getMboLogger().isDebugEnabled())
                {
                    getMboLogger().debug(e);
                }
            }
		}
        if (needsStoreroom)
        {
            try
            {
                // A non-empty default storeroom from the user's profile is used next.
                ProfileRemote profile = getProfile();
                String defaultStore = profile.getDefaultStoreroom();
                if (defaultStore != null && !defaultStore.equals(""))
                {
                    setValue("Location", defaultStore, MboConstants.NOACCESSCHECK);
                    needsStoreroom = false;
                }
            }
			catch (Exception e)
            {
            } //errors are ignored, the next source is tried
		}
        if (needsStoreroom)
        {
            try
            {
                // Next comes the LabInventoryLoc of the labor record the signature service returns
                // for the current user and organization.
                SignatureServiceRemote sigService = (SignatureServiceRemote)
                                                    ((AppService) getMboServer()).getMXServer().lookup("SIGNATURE");
                MboRemote laborMbo = sigService.getLaborForUserAndOrg(getUserInfo().getUserName(),
                        getString("orgid"), getUserInfo());
                if (laborMbo != null && !laborMbo.isNull("LabInventoryLoc"))
                {
                    setValue("Location", laborMbo.getString("LabInventoryLoc"), MboConstants.NOACCESSCHECK);
                    needsStoreroom = false;
                }
            }
			catch (Exception e)
            {
            } //errors are ignored, the next source is tried
		}

        if (needsStoreroom)
        {
            try
            {
                // Last comes the location flagged isDefault for the site in storelocsite; if that
                // is still empty, the line keeps no storeroom.
                MboRemote siteMbo = getMboSet("$SiteStore", "Locations", "siteid=:storelocsite and isDefault = :yes").getMbo(0);
                if (siteMbo != null && !siteMbo.isNull("Location"))
                {
                    setValue("Location", siteMbo.getString("Location"), MboConstants.NOACCESSCHECK);
                    needsStoreroom = false;
                }
            }
			catch (Exception e)
            {
            } //errors are ignored
		}
    }

    /**
     * Per-object flag set by save after its first updateInvReserve call; it makes later saves
     * delete the reservations created earlier.
     */
    boolean updateInvReserveCalled = false;

    public void deleteCreatedInvReserves() throws MXException, RemoteException
    {
        MboSetRemote invResSet = ((WPMaterialSet) getThisMboSet()).getInvReserveSet();
        int i = 0;
        if (invResSet != null)
        {

            // Walks the set by index until getMbo returns null. It deletes only reservations still
            // pending add and not deleted whose wonum, itemnum, location and storelocsiteid match
            // this line. Rows not yet saved are the only ones touched.
            for (MboRemote invRes = invResSet.getMbo(i); invRes != null; invRes = invResSet.getMbo(i))
            {
                if (invRes.toBeAdded() && (!invRes.toBeDeleted()) &&
                        invRes.getString("wonum").equals(this.getString("wonum")) &&
                        invRes.getString("itemnum").equals(this.getString("itemnum")) &&
                        invRes.getString("location").equals(this.getString("location")) &&
                        invRes.getString("storelocsiteid").equals(this.getString("storelocsite")))
                {
                    invRes.delete(MboConstants.NOACCESSCHECK);
                }
                i++;
            }
        }
    }

    public void setValue(String attributeName, String val, long accessModifier) throws MXException, RemoteException
    {
        // The value is set first; tracking happens only afterwards and never blocks the change.
        super.setValue(attributeName, val, accessModifier);

        //add to the set that has changed in the wpMaterialSet so that it does not have to
        //reloop through all to see what has changed
        //only add to set if WM is not new and update, and what is changed is on an approved WO
        MboRemote owner = getOwner();
        boolean isApproved = false;
        // Tracking applies only when the owner is a WORKORDER reporting isApproved, and the line
        // is neither new nor marked for deletion.
        if (owner != null && owner.isBasedOn("WORKORDER"))
        {
            isApproved = ((WORemote) owner).isApproved();
        }
        if (!toBeAdded() && !toBeDeleted() && (isApproved))
        {
			WPMaterialSet wpmSet = (WPMaterialSet) getThisMboSet();
            Vector modifiedVector = wpmSet.getModifiedWPMVector();
            // The vector is checked by unique ID so each line appears at most once. Only this
            // String overload is overridden, so values set through boolean, double or Date
            // overloads are not recorded here.
            MboRemote wpmInVector = getWPMInVector(modifiedVector);
            if (wpmInVector == null)
            {
                modifiedVector.addElement(this);
            }
        }

    }

    public MboRemote getWPMInVector(Vector v) throws MXException, RemoteException
    {
        // Linear search by unique ID; returns the first match, or null for an empty vector or no
        // match.
        long wpID = this.getUniqueIDValue();
        for (int i = 0; i < v.size(); i++)
        {
            MboRemote wpm = (MboRemote) v.elementAt(i);
            if (wpm.getUniqueIDValue() == wpID)
                return wpm;
        }
        return null;
    }
}
