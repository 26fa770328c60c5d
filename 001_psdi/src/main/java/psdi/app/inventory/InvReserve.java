/*
 * Holds one reservation of an item quantity at a storeroom, and shares state with its owning set:
 * a map of cached usage records, a list of deleted usage ids and a container of item/location
 * keys. add fills defaults from the owner, and init locks key fields on stored rows. Before the
 * parent save, save may mark the linked request line complete, copy bin and work-order data onto
 * new rows, build an issue or transfer usage record when the row has no owner, and write one
 * status sync record per item key per set. delete and undelete keep auto-created usage lines and
 * the pending quantity in step, while setInvResType derives the reservation type from balance,
 * lead time and required date.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import psdi.app.common.DateUtility;
import psdi.app.common.TransactionGLMerger;
import psdi.app.item.ItemRemote;
import psdi.app.location.LocationRemote;
import psdi.app.mr.MRLineRemote;
import psdi.app.site.SiteServiceRemote;
import psdi.app.workorder.WORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;

public class InvReserve extends Mbo implements InvReserveRemote
{
	/**
	 * Set only through setMRUpdated; once true, save no longer calls updateMR for this row.
	 */
	boolean MRUpdated = false;
	/* This flag is used to find out whether reservedQty>AVBLBalance is being validated
	* Default value is false.
	*/
	
	boolean invResValQty = false;
	public InvReserve(MboSet ms) throws MXException, java.rmi.RemoteException
	{
		super(ms);
	}

    /**
     * Stored rows get their key and link fields locked, and restype stays editable unless its
     * internal value is BACKORDER (a RemoteException while translating leaves it editable); new
     * rows always keep restype editable, and PONUM/POLINENUM are read only in both cases.
     */
    public void init() throws MXException
    {
        // make some fields read only
        if (!toBeAdded())
        {
            String[] readonly = { "REQUESTNUM", "ITEMNUM", "ITEMSETID", "LOCATION", "TOSTORELOC", "WONUM", "ACTUALQTY", "INITFLAG", "DIRECTREQ", "GLACCOUNT", "REQUESTEDBY",
                                  "PONUM", "POLINENUM","DELLOCATION", "POLINEID","MRNUM", "MRLINENUM", "ASSETNUM", "ISSUETO","ORGID", "SITEID","STORELOCSITEID", "OPLOCATION",
                                  "CONDITIONCODE", "NEWSITE"};
            setFieldFlag(readonly, READONLY, true);
          try
          {
              // The stored value is a display value, so it is mapped to its internal one before
              // the BACKORDER comparison.
              String restype = getTranslator().toInternalString("restype", this.getString("restype"));
              setFieldFlag("restype", READONLY, restype.equals("BACKORDER"));
          }
          catch(RemoteException e)
          {
              setFieldFlag("restype", READONLY, false);
          }
        }
        else
        {
        	setFieldFlag("restype", READONLY, false);
        }
        setFieldFlag("PONUM", READONLY, true);
        setFieldFlag("POLINENUM", READONLY, true);
        super.init();
    }
    
    /**
     * Generates the request number, fixes actual quantity at zero and takes defaults from the
     * owner: a usage line supplies its from-storeroom as location and its location as operating
     * location, while an inventory or location owner supplies only the location.
     */
    public void add() throws MXException, RemoteException
    {
        getMboValue("requestnum").generateUniqueID();
        setFieldFlag("actualqty", READONLY, true);
        setValue("ACTUALQTY", 0, NOACCESSCHECK); // initial value for actual qty is always 0

        MboRemote owner = getOwner(); // set default location value
        
        if (owner != null)
        {
            if (owner instanceof InvUseLineRemote)
            {
                setValue("location", owner.getString("fromstoreloc"), NOACCESSCHECK);
                setFieldFlag("location", READONLY, true);
                setValue("oplocation", owner.getString("location"), NOACCESSCHECK);
                setFieldFlag("oplocation", READONLY, true);
            }
            else if (owner instanceof InventoryRemote || owner instanceof LocationRemote)
            {
                setValue("location", owner.getString("location"), NOACCESSCHECK);
                setFieldFlag("location", READONLY, true);
            }
        }
        // The storeroom site defaults to this row's own site.
        setValue("storelocsiteid", getString("siteid"), 11L);
        setPropagateKeyFlag(false);
        setValue("requesteddate", MXServer.getMXServer().getDate(),NOACCESSCHECK);
        setValue("requestedby", this.getUserInfo().getPersonId(),NOACCESSCHECK);
		//default values
        if (getOwner() == null) {
            // With no owner nothing defaults these fields, so the user must enter them.
            String[] requiredFields = { "ITEMNUM", "LOCATION", "GLACCOUNT" };
            setFieldFlag(requiredFields, REQUIRED, true);
        }
		//default restype to APSOFT
		setValue("restype",this.getTranslator().toExternalDefaultValue("restype", "APSOFT",this));
    }

    /**
     * After the parent checks, a new row whose reserved quantity is exactly zero is rejected, and
     * a condition-enabled item needs a condition code.
     */
    public void appValidate() throws MXException, RemoteException
    {
        super.appValidate();
        if (toBeAdded() && getDouble("reservedqty") == 0) {
            throw new MXApplicationException("po", "nonNegativeQty"); //NOTI18N
        }
        // Only the first related item row is examined; with no item the condition check is
        // skipped.
        ItemRemote item = (ItemRemote) getMboSet("ITEM").getMbo(0);
        if (item != null && item.isConditionEnabled()) {
        	if (getString("conditioncode").equals("")) {
            Object[] param = { item.getString("itemnum") };
            throw new MXApplicationException("inventory", "noConditionCode", param);
        	}
        }
    }
    
    public void save() throws MXException, RemoteException
    {
        
        // Because && binds tighter than ||, updateMR runs for a row with an MR number, no direct
        // request and no earlier update when either reserved quantity is zero or less, or the row
        // is being deleted without an MR-based owner; e.g. quantity 0 triggers it whatever the
        // owner.
        if ((getDouble("reservedqty") <= 0 || toBeDeleted() && (getOwner() == null || !getOwner().isBasedOn("MR")))
             && !isNull("mrnum") && !getBoolean("directreq") && !MRUpdated) {
            updateMR();
        }

        if (toBeAdded()) {
            // On insert the bin is copied from the first related inventory record, if one exists.
            MboRemote inv = getMboSet("INVENTORY").getMbo(0);
            if (inv != null) {
                setValue("binnum", inv.getString("binnum"), NOACCESSCHECK);
            }
            if (!isNull("wonum")) {
                // The work order comes from the relationship, falling back to the owner; wogroup
                // and an empty GL account are copied only when that row is based on WORKORDER.
                MboRemote wo = getMboSet("WORKORDER").getMbo(0);
                if (wo == null) {
                    wo = getOwner();
                }
                if (wo != null && wo.isBasedOn("WORKORDER")) {
                    setValue("wogroup", wo.getString("wogroup"), NOACCESSCHECK);
                    if (isNull("glaccount")) {
                        setValue("glaccount", wo.getString("glaccount"), NOACCESSCHECK);
                    }
                }
            }
        }

        // Automatic InvUse creation and issuing
        // If the AUTOINVUSE System Property is True and the InvReserve
        // has no Owner then automatic InvUse creation will be attempted.

        boolean autoInvUse = getMboServer().getMaxVar().getBoolean("AUTOINVUSE", getString("orgid"));

         MboRemote owner = getOwner();
        // Auto usage creation needs a new row, no owner and the org's AUTOINVUSE setting; the
        // usage record is inserted in the storeroom site and that site's organization.
        if (toBeAdded() && owner == null && autoInvUse) {
            MboRemote invUseMbo = null;
            MboSet invUseSet = (MboSet) getMboServer().getMboSet("INVUSE", getUserInfo());
            invUseSet.setInsertSite(getString("storelocsiteid"));
            // create the InvUse in the storeroom's organization
            SiteServiceRemote ms = (SiteServiceRemote)MXServer.getMXServer().lookup("SITE");
            String orgid = ms.getOrgForSite(getString("storelocsiteid"),getUserInfo());
            invUseSet.setInsertOrg(orgid);
            // A non-empty destination storeroom makes it a TRANSFER, otherwise an ISSUE; either
            // way one line is added for this reservation.
            if (getString("tostoreloc") != null && !getString("tostoreloc").equalsIgnoreCase("")) {
               invUseMbo = ((InvUseSetRemote) invUseSet).addInvUse(this, "TRANSFER");
            }
            else {
                 invUseMbo = ((InvUseSetRemote) invUseSet).addInvUse(this, "ISSUE");
            }

            ((InvUseRemote) invUseMbo).addInvUseLine(this);
            // The whole reserved quantity is now pending on the usage line, and the usage set
            // joins this transaction so both are saved together.
            setValue("pendingqty", getDouble("reservedqty"), NOACCESSCHECK);
            invUseSet.setMXTransaction(this.getMXTransaction());
        }
        /*
		* When the reservation type or quantity changes, or the reservation is added or deleted,
		* a WOMATStatusSync record is added once per item/itemset/location/site.
		*/
        if(getMboValue("restype").isModified() || getMboValue("reservedqty").isModified() || this.toBeDeleted() || this.toBeAdded())
        {
        	String itemnum=this.getString("ITEMNUM");
			String itemsetid=this.getString("ITEMSETID");
			String location=this.getString("LOCATION");
			String siteid=this.getString("SITEID");
			// Key of the form item|itemset|location|site; the set's container records keys already
			// handled, so later rows of the same key in this set skip the sync step.
			String invRes = itemnum+"|"+itemsetid+"|"+location+"|"+siteid;
			boolean invFound=false;
			if(((InvReserveSet)getThisMboSet()).inventoryTableContainer.contains(invRes))
				invFound = true;
			
			if(!invFound)
			{
				// Restype and quantity are compared with their previous values as strings, so an
				// existing row whose values were set back to what they were writes no sync record.
				if(getMboValue("restype").getPreviousValue().toString().equalsIgnoreCase(this.getString("restype"))
					&& getMboValue("reservedqty").getPreviousValue().toString().equalsIgnoreCase(this.getString("reservedqty"))
					&& !this.toBeDeleted() && !this.toBeAdded())
				{
					;
				}
				else
				{
					// The existence check uses the storeroom site, while the key above uses the
					// row's own site.
					if(checkWMATStatus(this.getString("itemnum"), this.getString("location"), this.getString("itemsetid"), this.getString("storelocsiteid")))
					{	// true if no record exists in the WOMATStatusSync table.
						(((InvReserveSet)getThisMboSet()).inventoryTableContainer).add(invRes);			
						// The sync record lives in its own set and is saved in that set's
						// transaction; any exception from that save is caught so the reservation
						// save continues.
						MboSetRemote womatStatusSet = MXServer.getMXServer().getMboSet("WOMATSTATUSSYNC", getUserInfo());
						MboRemote woMatStatus = womatStatusSet.add(NOACCESSCHECK);
						((WOMATStatusSync) woMatStatus).updateMbo(this);
						try
						{
							womatStatusSet.saveTransaction(womatStatusSet.getMXTransaction());
						}
						catch (Exception e)
						{
						}
					}
				}
			}
        }
		// The parent save runs last so that every value set above is included.
		super.save();
    }

    // Increments the actual Qty and decrements the Reserved Qty .
    public void incrActualQty(double incrValue) throws RemoteException, MXException {
        // Moves quantity from reserved to actual: actual 2, reserved 5, increment 3 gives actual
        // 5, reserved 2; increment 5 gives reserved 0 and the row is deleted, while a later
        // positive remainder undeletes a deleted row.
        double actual = getDouble("actualqty") + incrValue;
        double reserved = getDouble("reservedqty") - incrValue;
        setValue("actualqty", actual, NOACCESSCHECK);
        setValue("reservedqty", reserved, NOACCESSCHECK);
        if (reserved <= 0) {
            // This goes through the overridden delete, which removes usage lines only while
            // reserved quantity is above zero, so here none are removed.
            delete(NOACCESSCHECK);
        }
        else if (this.toBeDeleted()) {
            undelete();
        }
    }

    // reservations can't be copied
    public MboRemote copy() throws MXException, RemoteException
    {
      // Both copy overloads refuse to copy a reservation.
      throw new MXApplicationException("inventory", "copyReservation");
    }
    public MboRemote copy(MboSetRemote mboset) throws MXException, RemoteException
    {
      throw new MXApplicationException("inventory", "copyReservation");
    }

    // Marks the matching MR line complete and sets its reservation reference
    // to this reservation
    private void updateMR() throws MXException, RemoteException {
        // The MR is found through a shared set by number and site; the first MR's lines are
        // scanned and only the first line with a matching line number is updated.
        SqlFormat sqf = new SqlFormat(this, "mrnum = :mrnum and siteid = :siteid");
        MboSetRemote mrSet = getThisMboSet().getSharedMboSet("MR", sqf.format());
        MboSetRemote mrLines = mrSet.getMbo(0).getMboSet("MRLINE");
        MboRemote current = null;
        for (int i = 0; (current = mrLines.getMbo(i)) != null; i++) {
            if (current.getString("mrlinenum").equals(getString("mrlinenum"))) {
                ((MRLineRemote)current).setInvReserveReference(this);
                current.setValue("complete", true, NOACCESSCHECK);
                break;
            }
        }
    }

    /**
     * Builds a material use transaction from this reservation's fields; on any failure while
     * filling it, the new row is deleted and the exception rethrown, so no half-filled row stays
     * in the set.
     */
    public MboRemote issue(MboSetRemote newIssueSet, String bin, String lot, String rotasset, double qty) throws RemoteException, MXException {
        if (newIssueSet == null) {
            // A null set falls back to this row's MATUSETRANS relationship.
            newIssueSet = getMboSet("MATUSETRANS");
        }

        MboRemote issue = newIssueSet.add();
        try {
            // Required Fields
            issue.setValue("itemnum", getString("itemnum"), NOACCESSCHECK);
            issue.setValue("itemsetid", getString("itemsetid"), NOACCESSCHECK);
            issue.setValue("storeloc", getString("location"), NOACCESSCHECK);
            issue.setValue("binnum", bin, NOACCESSCHECK);
            issue.setValue("lotnum", lot, NOACCESSCHECK);
            issue.setValue("rotassetnum", rotasset, NOACCESSCHECK);
            issue.setValue("ISSUETYPE", getTranslator().toExternalDefaultValue("ISSUETYP", "ISSUE", issue), NOACCESSCHECK);
            issue.setValue("QTYREQUESTED", getDouble("RESERVEDQTY"), 11L);
            // The sign of qty is ignored: 4 and -4 both give -4.
            issue.setValue("quantity", -1 * Math.abs(qty), NOACCESSCHECK);  // issue quantity is always negative
            // Linking Fields
            issue.setValue("requestnum", getString("requestnum"), 11L);
            issue.setValue("WONUM", getString("WONUM"), 11L);
            issue.setValue("PONUM", getString("PONUM"), NOACCESSCHECK);
            issue.setValue("POREVISIONNUM", getInt("POREVISIONNUM"), NOACCESSCHECK);
            issue.setValue("POLINENUM", getString("POLINENUM"), NOACCESSCHECK);
            issue.setValue("DESCRIPTION", getString("DESCRIPTION"), NOACCESSCHECK);
            issue.setValue("MRNUM", getString("MRNUM"), NOACCESSCHECK);
            issue.setValue("MRLINENUM", getString("MRLINENUM"), NOACCESSCHECK);
            issue.setValue("ASSETNUM", getString("ASSETNUM"), NOACCESSCHECK);
        }
        catch (MXException m) {
            issue.delete();
            throw m;
        }
        catch (RemoteException r) {
            issue.delete();
            throw r;
        }
        return issue;
    }

    // returns inventory object from shared mboset
    MboRemote getSharedInventory() throws MXException, RemoteException
    {
        // Matches on item, location and item set only, not on site, and returns the first match or
        // null when the shared set is empty.
        SqlFormat sqf = new SqlFormat(this, "itemnum = :itemnum and location = :location and itemsetid = :itemsetid");

        MboSetRemote sharedset = getThisMboSet().getSharedMboSet("INVENTORY", sqf.format());
        if (sharedset != null && !sharedset.isEmpty()) {
            return sharedset.getMbo(0);
        }
        return null;
    }

    /**
     * Deletion is allowed outright when the owner is a work order, receipt or use transaction, or
     * when there is no owner and shipped, staged and pending quantities are all zero; an owner of
     * any other type also falls through without error.
     */
    public void canDelete() throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        if (owner != null && (owner instanceof WORemote || owner instanceof MatRecTransRemote || owner instanceof MatUseTransRemote)) {
            return;
        }
        else if (owner == null && getDouble("SHIPPEDQTY") == 0 && getDouble("STAGEDQTY") == 0 && getDouble("PENDINGQTY") == 0) {
            return;
        }

        // Partial means both pending and actual are non-zero: with no owner, pending 3, actual 2
        // and nothing shipped or staged passes, but pending 3 with actual 0 throws.
        boolean partialReserved = ((getDouble("PENDINGQTY") != 0) && (getDouble("ACTUALQTY") != 0));

        if (owner == null && ((getDouble("SHIPPEDQTY") != 0) || (getDouble("STAGEDQTY") != 0) || !partialReserved)) {
            // The PO-specific message is used when a PO number is present, otherwise the
            // usage-line message.
            if (!getString("ponum").equals("")) {
            Object[] params = { getString("ponum") };
            throw new MXApplicationException("inventory", "noDeleteInvReservePO", params);
            }
            throw new MXApplicationException("inventory", "reservationexistoninvuseline");
        }
    }

    public MboSetRemote smartFindByObjectName(String sourceObj, String targetAttrName, String value, boolean exact) throws MXException,
            RemoteException {
        // A PO number lookup is limited to POs at the storeroom site whose status maps to one of
        // four internal values; the relationship name includes the current PO number, so each
        // value gets its own set.
        if (sourceObj.equalsIgnoreCase("PO") && targetAttrName.equalsIgnoreCase("PONUM")) {
            SqlFormat sqf = new SqlFormat(this, "ponum=:ponum and siteid=:storelocsiteid and status in (select value from synonymdomain where maxvalue in ('APPR','WAPPR','INPRG','CLOSE'))");
            return getMboSet("$poset" + getString("ponum"), "PO", sqf.format());
        }
        return super.smartFindByObjectName(sourceObj, targetAttrName, value, exact);
    }

    // This function is over ridden to delete the InvUse and InvUseLine if
    // Reserved Qty > 0 .
    public void delete(long accessModifier) throws MXException, RemoteException {
        // Rows with an owner are deleted without an access check; ownerless rows use the caller's
        // modifier.
        MboRemote owner = getOwner();
        if (owner == null) {
            super.delete(accessModifier);
        }
        else {
            super.delete(NOACCESSCHECK);
        }

        // Only a reservation still holding quantity has usage lines to remove.
        if (getDouble("reservedqty") > 0) {
            deleteInvUseLines();
        }

    }

    /* deletes the lines of this reservation on auto-created, entered and unpicked
     * inventory usage records; a usage record left without lines is deleted too
     */
    public void deleteInvUseLines() throws MXException, RemoteException {
        MboRemote invUseLine = null;
        MboRemote invUse = null;
        // Selects auto-created usage records of this storeroom in ENTERED status that have a line
        // carrying this request number.
        SqlFormat sqf = new SqlFormat(this,
        		" fromstoreloc=:location and siteid=:storelocsiteid and autocreated = 1 "
        		+" and status in (select value from synonymdomain where maxvalue='ENTERED') "
        		+" and invusenum in ( select invusenum from invuseline where siteid = :storelocsiteid and requestnum =:requestnum )");
        // The relationship name combines location and site, so each storeroom gets its own cached
        // set.
        MboSetRemote invUseSet = getMboSet("$INVUSE" + getString("location") + getString("storelocsiteid"), "INVUSE", sqf.format());
        if (invUseSet.isEmpty()) {
            return;
        }
        for (int i = 0; (invUse = invUseSet.getMbo(i)) != null; i++) {

            // Picked usage records are left untouched.
            if (invUse.getBoolean("picked")  )continue;
            int j = 0;
            String requestnum = getString("requestnum");

           // reuse the InvUse already cached on the set, otherwise cache this one
           MboRemote tempInvUse = ((InvReserveSet)getThisMboSet()).getInvUseMap(invUse.getLong("invuseid"));
           // The set-level map lets undelete find every usage record touched here, and a record
           // already cached is reused so the same instance is changed.
           if (tempInvUse != null) {
               invUse = tempInvUse;
           }
           else {
               ((InvReserveSet)getThisMboSet()).putInvUseMap(invUse.getLong("invuseid"), invUse);
           }

            // Each not-yet-deleted line with this request number is deleted and its quantity taken
            // off pending: pending 5 with a line of 3 leaves 2.
            MboSetRemote invUseLineSet = invUse.getMboSet("INVUSELINE");
            while ((invUseLine = invUseLineSet.getMbo(j)) != null) {
                if (invUseLine.getString("requestnum").equals(requestnum) && !invUseLine.toBeDeleted()) {
                    invUseLine.delete(NOACCESSCHECK);
                    setValue("pendingQty", getDouble("pendingQty") - invUseLine.getDouble("quantity"), NOACCESSCHECK);
                }
                j++;
            }

            // if all lines are deleted during the current transaction then the usage record is deleted too
            for (j = 0; (invUseLine = invUseLineSet.getMbo(j)) != null; j++) {
                if (!invUseLine.toBeDeleted()) {
                    break;
                }
            }
            // j reaches the line count only when the scan found no line left undeleted; the record
            // is then deleted and its workorderid stored in the set's list.
            if (invUseLineSet.count() == j && !invUse.toBeDeleted()) {
                invUse.delete(NOACCESSCHECK);
                ArrayList<Long> deletedInvUse =  ((InvReserveSet)getThisMboSet()).deletedInvUse;
                deletedInvUse.add(new Long(invUse.getLong("workorderid")));
            }
        }
    }


    /* overriding undelete() method to undelete InvUse lines */
    public void undelete() throws MXException, RemoteException {
        // Walks every usage record cached on the set, not only this row's, restoring deleted lines
        // whose request number and site match and adding their quantity back to pending; any
        // cached record marked deleted is also restored.
        super.undelete();
        MboRemote invUse = null;
        MboRemote invUseLine = null;
        HashMap invUseMap = ((InvReserveSet)getThisMboSet()).getInvUseMap();

        for (Iterator i = invUseMap.values().iterator(); i.hasNext();) {
            invUse = (MboRemote)i.next();
            MboSetRemote invUseLineSet = invUse.getMboSet("INVUSELINE");
            int count = 0;
            while ((invUseLine = invUseLineSet.getMbo(count++)) != null) {

              // undelete the deleted lines that belong to this reservation
              if(invUseLine.toBeDeleted() && getString("requestnum").equalsIgnoreCase(invUseLine.getString("requestnum"))
                              && getString("siteid").equalsIgnoreCase(invUseLine.getString("siteid"))){
            	  invUseLine.undelete();
            	  setValue("pendingQty", getDouble("pendingQty") + invUseLine.getDouble("quantity"), NOACCESSCHECK);
              }
            }
            if (invUse.toBeDeleted()) {
                invUse.undelete();
            }
        }
    }

    /**
     * Feeds MR, item, work order, asset, operating location and storeroom to the GL merger; a work
     * order owner with the same number is passed as an object, otherwise just the number.
     */
    void updateGlAccounts() throws MXException, RemoteException {
        // call the transaction gl merger for this server and site
        TransactionGLMerger glm = new TransactionGLMerger(this);

        // set some info
        glm.setMRInfo(getString("mrnum"), getString("mrlinenum"));
        glm.setItem(getString("itemnum"));
        glm.setItemSetID(getString("itemsetid"));

        // If Invreserve is from WOPlans tab, then the owner will be a WO.
        MboRemote owner = getOwner();
        if (owner != null && owner instanceof WORemote && getString("wonum").equals(owner.getString("wonum"))) {
            glm.setWO(owner);
        }
        else {
            glm.setWonum(getString("wonum"));
        }

        glm.setAssetnum(getString("assetnum"));
        glm.setLocation(getString("oplocation"));
        glm.setStoreLoc(getString("location"));

        // An existing account is merged with the item-level account from getTopGL; an empty one
        // takes the merged debit account.
        if (!isNull("glaccount")) {
            setValue("glaccount", glm.mergedGL(getTopGL(glm), getString("glaccount")), 11L);
        }
        else {
            setValue("glaccount", glm.getMergedDebitGLAccount(), 11L);
        }
    }

    // returns iteminventory debit account or item resource account
    private String getTopGL(TransactionGLMerger glm) throws MXException, RemoteException {
        // Null without an item, the item resource account without a location, otherwise the
        // inventory GL account.
        String topGl = null;
        if (!isNull("itemnum")) {
            if (isNull("location")) {
                topGl = glm.getItemResourceAccount();
            }
            else {
                topGl = glm.getInventoryGLAccount();
            }
        }
        return topGl;
    }

    /**
     * An empty type is not hard; otherwise the internal value must be APHARD or HARD.
     */
    public boolean isHardReservation() throws MXException, RemoteException
    {
      String resType = getString("restype");
      if(!(resType == null || resType.equals("")))
      {
        //get Internal Value
        String interalResType = getTranslator().toInternalString("RESTYPE", this.getString("restype"));
        if(interalResType.equalsIgnoreCase("APHARD") || interalResType.equalsIgnoreCase("HARD"))
          return true;
      }
      return false;
    }

    /**
     * True only when the internal type is BACKORDER; an empty type gives false.
     */
    public boolean isBackOrdered() throws MXException, RemoteException
    {
      String resType = getString("restype");
      if(!(resType == null || resType.equals("")))
      {
        //get Internal Value
        String interalResType = getTranslator().toInternalString("RESTYPE", this.getString("restype"));
        if(interalResType.equalsIgnoreCase("BACKORDER"))
          return true;
      }
      return false;
    }
    // backorders aware of negative available balances
    public void setInvResType(String displayResType) throws MXException, RemoteException {
        // The first three overloads fill in whichever of the reservation buffer and the
        // NEGATIVEAVAIL setting is not given, read for the org of the user's insert site; only
        // DISALLOW, in any case, counts as disallowing.
        String orgID=((SiteServiceRemote)MXServer.getMXServer().lookup("SITE")).getOrgForSite(getUserInfo().getInsertSite(),getUserInfo());
        int resbuffer = getMboServer().getMaxVar().getInt("resbuffer",orgID);
		boolean disallowNegAvailBal = getMboServer().getMaxVar().getString("NEGATIVEAVAIL",orgID).equalsIgnoreCase("DISALLOW");
		setInvResType(displayResType, resbuffer, disallowNegAvailBal);
    }
    
    public void setInvResType(String displayResType, int resbuffer) throws MXException, RemoteException {
        String orgID=((SiteServiceRemote)MXServer.getMXServer().lookup("SITE")).getOrgForSite(getUserInfo().getInsertSite(),getUserInfo());
		boolean disallowNegAvailBal = getMboServer().getMaxVar().getString("NEGATIVEAVAIL",orgID).equalsIgnoreCase("DISALLOW");
		setInvResType(displayResType, resbuffer, disallowNegAvailBal);
    }
    
    public void setInvResType(String displayResType, boolean disallowNegAvailBal) throws MXException, RemoteException {
        String orgID=((SiteServiceRemote)MXServer.getMXServer().lookup("SITE")).getOrgForSite(getUserInfo().getInsertSite(),getUserInfo());        
        int resbuffer = getMboServer().getMaxVar().getInt("resbuffer",orgID );
        setInvResType(displayResType, resbuffer, disallowNegAvailBal);
    }

    /**
     * Computes an offset against the inventory's available balance, then picks SOFT, HARD, APSOFT,
     * APHARD or BACKORDER; without an inventory record the type is left unchanged.
     */
    public void setInvResType(String displayResType, int resbuffer, boolean disallowNegAvailBal) throws MXException, RemoteException
    {
      MboSet inventorySet =(MboSet)getMboSet("INVENTORY");
      inventorySet.setFlag(DISCARDABLE,true);
      
      // subtract this transaction from INVENTORY.AVBLBALANCE
      double invOffSet = 0D;
      // For a new row the offset is the total of matching hard reservations in this set: other
      // rows of 3 and 4 with this row at 5 give 12 - 5 = 7, so 7 less is treated as available.
      if(this.toBeAdded())
      {
        double reservedQty =0.0D;
        MboSetRemote invResSet = this.getThisMboSet();
        MboRemote invRes = null;
        /* getting total reservation for this item + location + site + itemsetid*/
        for(int i=0; (invRes = invResSet.getMbo(i))!=null ; i++)
        {
           String interalResType = getTranslator().toInternalString("RESTYPE", invRes.getString("restype"),this);
          if(invRes.getString("itemnum").equalsIgnoreCase(this.getString("itemnum")) && invRes.getString("location").equalsIgnoreCase(this.getString("location")) && invRes.getString("siteid").equalsIgnoreCase(this.getString("siteid")) && invRes.getString("itemsetid").equalsIgnoreCase(this.getString("itemsetid")) && (interalResType.equalsIgnoreCase("APHARD") || interalResType.equalsIgnoreCase("HARD")))
          reservedQty += invRes.getDouble("reservedqty");  
        }
        
        reservedQty += this.getDouble("reservedqty");
        invOffSet = reservedQty - this.getDouble("reservedqty");
        // The user where clause of this set is cleared after the scan.
        invResSet.setUserWhere("");
      }
      else if(displayResType.equalsIgnoreCase("APHARD"))
      {
        // For an existing APHARD row the offset is negative, so its own quantity is added back:
        // balance 2 and quantity 5 give 7 available.
        invOffSet = -1*this.getDouble("reservedqty");
     
      }
      
      Mbo inventory =(Mbo)inventorySet.getMbo(0);
      if(inventory!=null)
      {
        // Lead time is today plus the buffer plus delivery days: buffer 2 and delivery 5 give
        // today + 7.
        int deliveryTime =inventory.getInt("deliverytime");
        Calendar cal = Calendar.getInstance();        
        Date currentDate = MXServer.getMXServer().getDate(this.getClientLocale(), this.getClientTimeZone());
        cal.setTime(currentDate);      
        cal.add(Calendar.DATE, resbuffer);
        cal.add(Calendar.DATE, deliveryTime);
        Date leadTime = cal.getTime();
        Date requireddate =  getDate("requireddate");
        
        String clientTimeZoneID = getClientTimeZone().getID();

        // The required date is converted between the server's default zone and the client zone
        // before it is compared with the lead time.
        if(requireddate != null && clientTimeZoneID != null && !clientTimeZoneID.isEmpty())
        {
          TimeZone systemTimeZone = TimeZone.getDefault();
          TimeZone clientTimeZone = TimeZone.getTimeZone(clientTimeZoneID);
          requireddate = DateUtility.getDate(requireddate, systemTimeZone, clientTimeZone);
        }
        
        double availQty = inventory.getDouble("avblbalance") - invOffSet;
        double reqQty = this.getDouble("reservedqty");
        String newResType = "";
        // SOFT stays SOFT, and HARD becomes BACKORDER with hardbackorder set when negative
        // balances are disallowed and availability is short.
        if(displayResType.equals("SOFT"))
            newResType = "SOFT";
        else if(displayResType.equals("HARD")) {
        	newResType = "HARD";
        	// compareTo returning -1 means available is below requested: 3 available against 5
        	// requested gives a backorder.
        	if (disallowNegAvailBal && MXMath.compareTo(availQty, reqQty) ==-1) {
        		setValue("hardbackorder",true,NOACCESSCHECK );
        		newResType = "BACKORDER";        	
        	}
        }
        else
        {
          // Any other display type starts as APSOFT and stays so unless the required date falls on
          // or before the lead time; then it is BACKORDER when disallowed and short, otherwise
          // APHARD, or HARD when a BACKORDER row carries hardbackorder.
          newResType = "APSOFT";            
          if (requireddate != null && !requireddate.after(leadTime)) {
            if (disallowNegAvailBal) {
              if (availQty < reqQty)
                // back-order is applied
				newResType = "BACKORDER";
			  else {
				// changing APSOFT to 'APHARD' for existing Reservation
                newResType = "APHARD";
				if (displayResType.equals("BACKORDER") && getBoolean("hardbackorder"))
				{	
					newResType="HARD";
				}
		
			  }
	        }
	        else {
              // changing APSOFT to 'APHARD' for existing Reservation
			  newResType = "APHARD";
		      if (displayResType.equals("BACKORDER") && getBoolean("hardbackorder"))
			  {	
				newResType="HARD";
			  }
	
	        }
		  }	
	    }        
		// The internal type is stored as its external default value, skipping access checks.
		setValue("restype",this.getTranslator().toExternalDefaultValue("restype", newResType, this),NOACCESSCHECK);
        
      }
    }

  
	/*
	* checkWMATStatus() -- returns true if no WOMATStatusSync record exists for
	* the given itemnum, location, itemsetid and siteid; false otherwise or on error.
	*/
	
	public boolean checkWMATStatus(String itemnum, String location, String itemsetid, String siteid) throws MXException
	{
		// The four parameters are typed from INVENTORY attributes; any exception returns false, so
		// the caller then writes no sync record.
		try
		{
			SqlFormat sqf = new SqlFormat(this, "itemnum=:1 and location=:2 and siteid=:3 and itemsetid=:4");

			sqf.setObject(1, "INVENTORY", "itemnum", itemnum);
			sqf.setObject(2, "INVENTORY", "location", location);
			sqf.setObject(3, "INVENTORY", "siteid", siteid);
			sqf.setObject(4, "INVENTORY", "itemsetid", itemsetid);

			MboSetRemote womatStatusSyncSet = getMboSet("$WOMATSTATUSSYNC", "WOMATStatusSync", sqf.format());
			if (!womatStatusSyncSet.isEmpty())
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	/**
	 * Lets a caller that has already updated the MR stop save from calling updateMR again.
	 */
	public void setMRUpdated() throws MXException, RemoteException {
	    	MRUpdated = true;
	    }
    
    /**
     * sets the flag invResValQty as true  
     */	
    public void setInvReserveValQtyFlag() throws MXException,RemoteException {
    	invResValQty = true;
    }
	/**
	 * gets the boolean value of invResValQty
	 * Default value is false.
	 */
    public boolean getInvReserveValQtyFlag() throws MXException,RemoteException {
    	return invResValQty;
    }
}
