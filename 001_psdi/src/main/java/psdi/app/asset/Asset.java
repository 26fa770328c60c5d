package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import psdi.app.common.AncMbo;
import psdi.app.common.AncestorManager;
import psdi.app.workorder.WO;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * An asset (ASSET) of a site: where it stands, its item, meters and specifications, and whether
 * it runs. Its downtime is recorded as ASSETSTATUS rows (down at one date, up again at another,
 * the hours down on the second) and summed in TOTDOWNTIME.
 */
public class Asset extends StatefulMbo implements AssetRemote, AncMbo
{
    /**
     * Values the code derives itself are set with these flags, which skip access checks,
     * validation and field actions.
     */
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    /**
     * The assets (assetnum + siteid) moved each on their own in the move this asset is part of.
     */
    public Set<String> assetsMovedDirectly = null;

    private boolean assetSpecCreated = false;
    private boolean clearDupSeqNumsOnMeterGroupChange = false;
    private Date downtimeReportUpperDateLimit = null;

    public Asset(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected StatusHandler getStatusHandler()
    {
        return new StatusHandler(this);
    }

    protected MboSetRemote getStatusHistory() throws MXException, RemoteException
    {
        return null;
    }

    public String getStatusListName()
    {
        return "LOCASSETSTATUS";
    }

    /**
     * A new asset runs and has had no downtime.
     */
    public void add() throws MXException, RemoteException
    {
        super.add();
        setValue("isrunning", true, QUIET);
        setValue("totdowntime", 0, QUIET);
        setValue("changedate", MXServer.getMXServer().getDate(), QUIET);
        setValue("changeby", getUserInfo().getUserName(), QUIET);
    }

    /**
     * A new or deleted asset, or one given another parent, has its ancestor records (ASSETANCESTOR)
     * made anew once it is written, as work orders and PMs have theirs; its parent then has
     * children (CHILDREN), which AncestorManager clears on a former parent left without any.
     */
    protected void saveRow() throws MXException, RemoteException
    {
        // Worked out before super.saveRow(), so the test sees the row as it stood before the
        // write. The parent is compared as strings of its current and initial values.
        boolean hierarchy = toBeAdded() || toBeDeleted()
            || !getMboValue("parent").getCurrentValue().asString().equals(getInitialValue("parent").asString());
        super.saveRow();
        if (hierarchy)
            AncestorManager.updateAncestorRecords(this);
        // A deleted asset, one without a parent, or one whose hierarchy did not change marks no
        // parent.
        MboRemote parent = hierarchy && !toBeDeleted() && !isNull("parent") ? getMboSet("PARENT").getMbo(0) : null;
        // CHILDREN is set only when it is not set yet.
        if (parent != null && !parent.getBoolean("children"))
            parent.setValue("children", true, NOACCESSCHECK);
    }

    /**
     * The service address of this asset (its SERVICEADDRESS relationship), or null.
     */
    public MboRemote getServiceAddress() throws MXException, RemoteException
    {
        // The first row of the relationship, or null when it has none.
        return getMboSet("SERVICEADDRESS").getMbo(0);
    }

    public boolean hasServiceAddress() throws MXException, RemoteException
    {
        return getServiceAddress() != null;
    }

    // ---- downtime

    /**
     * The hours from the start to the end (0 without both).
     */
    public double calculateDownTime(Date start, Date end) throws MXException, RemoteException
    {
        if (start == null || end == null)
            return 0;
        // Milliseconds divided by 36000 give hundredths of an hour, which are rounded and then
        // divided by 100. For example, 90 minutes is 5400000 / 36000 = 150, giving 1.5 hours, and
        // 20 minutes is 33.33, rounded to 33, giving 0.33. An end before the start gives negative
        // hours.
        return Math.round((end.getTime() - start.getTime()) / 36000.0) / 100.0;
    }

    /**
     * Reports downtime of the asset for the work order: down from the start date, up again at the
     * end date (with the hours down, those given or the ones between), or one change to running
     * or not at the start date (back up, with the hours since it went down); the asset then runs as
     * said and its total downtime grows.
     */
    public void reportDowntime(WO wo, Date startDate, Date endDate, double hoursDown, String code, boolean operational)
        throws MXException, RemoteException
    {
        MboSetRemote statuses = getMboSet("ASSETSTATUS");
        // Without a start date the change is dated now, by the server's date.
        Date start = startDate == null ? MXServer.getMXServer().getDate() : startDate;
        if (endDate == null)
        {
            double hours = 0;
            // Hours are counted only when an asset that is down is reported running again. They
            // run from its latest not-running status, and come to 0 when there is none.
            if (operational && !getBoolean("isrunning"))
            {
                Date down = null;
                // The loop runs until getMbo returns null, so it covers every status of the set,
                // including ones added but not saved.
                for (int i = 0; statuses.getMbo(i) != null; i++)
                    if (!statuses.getMbo(i).getBoolean("isrunning") && (down == null || statuses.getMbo(i).getDate("changedate").after(down)))
                        down = statuses.getMbo(i).getDate("changedate");
                hours = calculateDownTime(down, start);
                setValue("totdowntime", getDouble("totdowntime") + hours, QUIET);
            }
            // A status is recorded even when the running state does not change. With 0 hours,
            // addStatus leaves its downtime empty.
            addStatus(statuses, wo, start, operational, code, hours);
        }
        else
        {
            // Hours given above 0 win. Otherwise the span is used, so 08:00 to 10:30 gives 2.5.
            double hours = hoursDown > 0 ? hoursDown : calculateDownTime(start, endDate);
            // Two statuses are recorded: down at the start with no hours, and up at the end
            // carrying the hours.
            addStatus(statuses, wo, start, false, code, 0);
            addStatus(statuses, wo, endDate, true, code, hours);
            setValue("totdowntime", getDouble("totdowntime") + hours, QUIET);
        }
        // In both branches the asset's running flag takes operational.
        setValue("isrunning", operational, QUIET);
        // This saves the asset's own set right away, with the statuses added through its
        // ASSETSTATUS relationship.
        getThisMboSet().save();
    }

    private void addStatus(MboSetRemote statuses, WO wo, Date date, boolean running, String code, double hours)
        throws MXException, RemoteException
    {
        MboRemote status = statuses.add(NOACCESSCHECK);
        status.setValue("isrunning", running, QUIET);
        status.setValue("changedate", date, QUIET);
        status.setValue("changeby", getUserInfo().getUserName(), QUIET);
        status.setValue("code", code, QUIET);
        status.setValue("location", getString("location"), QUIET);
        // Downtime stays empty when the hours are 0 or negative.
        if (hours > 0)
            status.setValue("downtime", hours, QUIET);
        if (wo != null)
            status.setValue("wonum", wo.getString("wonum"), QUIET);
    }

    /**
     * True while a downtime report is entered for the asset (it has a new status not saved yet).
     */
    public boolean isReportingDownTime() throws MXException, RemoteException
    {
        // Only a status set already fetched counts; no query is run. With none fetched, no report
        // is in progress.
        MboSetRemote statuses = getInstanciatedMboSet("ASSETSTATUS");
        if (statuses == null)
            return false;
        for (int i = 0; statuses.getMbo(i) != null; i++)
            if (statuses.getMbo(i).toBeAdded())
                return true;
        return false;
    }

    /**
     * The latest date a status of the downtime report entered may have, or null.
     */
    public Date getDowntimeReportUpperDateLimit()
    {
        return downtimeReportUpperDateLimit;
    }

    public void setDowntimeReportUpperDateLimit(Date limit)
    {
        downtimeReportUpperDateLimit = limit;
    }

    // ---- meters

    /**
     * Whether meter sequence numbers doubled by a meter group change are cleared rather than
     * questioned.
     */
    public boolean getClearDupSeqNumsOnMeterGroupChange()
    {
        return clearDupSeqNumsOnMeterGroupChange;
    }

    // ---- moves and status

    /**
     * Marks the asset to be moved to NEWLOCATION and NEWPARENT by its set's moveAsset().
     */
    public void assetMoved() throws MXException, RemoteException
    {
        ((AssetSet) getThisMboSet()).assetsToMove.add(this);
    }

    /**
     * Changes the status of the asset now; on request also of its children, takes it off the
     * routes it stands on (no safety plans are kept for it), and makes its PMs inactive when it leaves
     * OPERATING (active again when it returns).
     */
    public void changeStatus(String status, boolean rollToAllChildren, boolean removeFromActiveRoutes,
            boolean removeFromActiveSP, boolean changePMStatus) throws MXException, RemoteException
    {
        // The status changes first, dated now and with an empty memo. Routes, PMs and children
        // follow.
        changeStatus(status, MXServer.getMXServer().getDate(), "");
        if (removeFromActiveRoutes)
            getMboSet("$ASSETROUTESTOPS", "ROUTE_STOP", "assetnum = :assetnum and assetlocsiteid = :siteid").deleteAll(NOACCESSCHECK);
        if (changePMStatus)
            changePMStatus(this, "assetnum = :assetnum and siteid = :siteid");
        if (!rollToAllChildren)
            return;
        // The set holds direct children only, but each call passes rollToAllChildren as true, so
        // every level below changes.
        MboSetRemote children = getMboSet("$ASSETCHILDREN", "ASSET", "parent = :assetnum and siteid = :siteid");
        for (int i = 0; children.getMbo(i) != null; i++)
            ((Asset) children.getMbo(i)).changeStatus(status, true, removeFromActiveRoutes, removeFromActiveSP, changePMStatus);
    }

    /**
     * Makes the active PMs of the where clause inactive when the status of the asset or location
     * leaves OPERATING, and the inactive ones active when it returns.
     */
    public static void changePMStatus(StatefulMbo owner, String where) throws MXException, RemoteException
    {
        // The internal status is compared, so any synonym of OPERATING counts as operating.
        boolean operating = owner.getInternalStatus().equals("OPERATING");
        String from = operating ? "INACTIVE" : "ACTIVE";
        String to = operating ? "ACTIVE" : "INACTIVE";
        MboSetRemote pms = owner.getMboSet("$STATUSPMS", "PM", where);
        for (int i = 0; pms.getMbo(i) != null; i++)
        {
            StatefulMbo pm = (StatefulMbo) pms.getMbo(i);
            // Only PMs in the opposite state change; all others are left as they are.
            if (pm.getInternalStatus().equals(from))
                pm.changeStatus(owner.getTranslator().toExternalDefaultValue("PMSTATUS", to, pm), MXServer.getMXServer().getDate(), "");
        }
    }

    // ---- item and inventory

    /**
     * True for a rotating asset: one of an item, kept in and out of inventory.
     */
    public boolean isRotating() throws MXException, RemoteException
    {
        // An asset is rotating exactly when it has an item number.
        return !isNull("itemnum");
    }

    /**
     * True when the asset stands in a storeroom (an inventory location).
     */
    public boolean isInventoryLocation() throws MXException, RemoteException
    {
        // Without a location, or when the location is not found, the asset is not in a storeroom.
        if (isNull("location"))
            return false;
        MboRemote loc = getMboSet("$ASSETLOCTYPE", "LOCATIONS", "location = :location and siteid = :siteid").getMbo(0);
        // The location type is compared as an internal value, so a synonym of STOREROOM counts.
        return loc != null && getTranslator().toInternalString("LOCTYPE", loc.getString("type"), this).equals("STOREROOM");
    }

    /**
     * True when the asset's location is of a type that holds inventory (a storeroom or a
     * courier, labor, repair, holding location).
     */
    public boolean isInventoryTypeLocation() throws MXException, RemoteException
    {
        if (isNull("location"))
            return false;
        MboRemote loc = getMboSet("$ASSETLOCTYPE", "LOCATIONS", "location = :location and siteid = :siteid").getMbo(0);
        if (loc == null)
            return false;
        String type = getTranslator().toInternalString("LOCTYPE", loc.getString("type"), this);
        // Every internal type other than OPERATING, VENDOR and SALVAGE holds inventory.
        return !type.equals("OPERATING") && !type.equals("VENDOR") && !type.equals("SALVAGE");
    }

    /**
     * The issue unit of the item in the asset's storeroom, or null.
     */
    public String getIssueUnitForItem(String itemnum) throws MXException, RemoteException
    {
        MboRemote inv = getInventory(itemnum);
        return inv == null ? null : inv.getString("issueunit");
    }

    /**
     * The default bin of the asset's item in its storeroom, or null.
     */
    public String getBinnum() throws MXException, RemoteException
    {
        MboRemote inv = getInventory(getString("itemnum"));
        return inv == null || inv.isNull("binnum") ? null : inv.getString("binnum");
    }

    private MboRemote getInventory(String itemnum) throws MXException, RemoteException
    {
        // A null or empty item, or no location, gives null without a query.
        if (itemnum == null || itemnum.length() == 0 || isNull("location"))
            return null;
        // The item is bound as INVENTORY.ITEMNUM rather than pasted into the clause. Location and
        // site come from this asset.
        psdi.mbo.SqlFormat sqf = new psdi.mbo.SqlFormat(this, "itemnum = :1 and location = :location and siteid = :siteid");
        sqf.setObject(1, "INVENTORY", "ITEMNUM", itemnum);
        return getMboSet("$ASSETINVENTORY", "INVENTORY", sqf.format()).getMbo(0);
    }

    /**
     * A rotating asset put into a storeroom without an inventory record of its item gets one
     * (when asked to), so the storeroom counts it.
     */
    public void notifyNewInventory(boolean create) throws MXException, RemoteException
    {
        // Nothing is made unless all of these hold: creation is asked for, the asset has an item,
        // it stands in a storeroom, and no inventory record of its item is found.
        if (!create || isNull("itemnum") || !isInventoryLocation() || getInventory(getString("itemnum")) != null)
            return;
        // This reuses the $ASSETINVENTORY set that getInventory opened in the check above, so that
        // check must run first.
        MboRemote inv = getMboSet("$ASSETINVENTORY").add(NOACCESSCHECK);
        inv.setValue("itemnum", getString("itemnum"), QUIET);
        inv.setValue("itemsetid", getString("itemsetid"), QUIET);
        inv.setValue("location", getString("location"), QUIET);
        inv.setValue("siteid", getString("siteid"), QUIET);
        inv.setValue("orgid", getString("orgid"), QUIET);
    }

    // ---- specifications

    public void setAssetSpecCreated(boolean created)
    {
        assetSpecCreated = created;
    }

    /**
     * Gives this asset the specifications (ASSETSPEC) of the other asset.
     */
    public void copyAssetSpecToAssetSpec(Asset source) throws MXException, RemoteException
    {
        MboSetRemote from = source.getMboSet("ASSETSPEC");
        MboSetRemote to = getMboSet("ASSETSPEC");
        for (int i = 0; from.getMbo(i) != null; i++)
        {
            MboRemote spec = from.getMbo(i);
            // Specifications marked for deletion on the source are not copied.
            if (spec.toBeDeleted())
                continue;
            MboRemote copy = to.add(NOACCESSCHECK);
            // Only these attributes are copied, and only when they are not null. The rest take the
            // defaults of a new row.
            String[] attrs = { "assetattrid", "classstructureid", "alnvalue", "numvalue", "measureunitid", "tablevalue" };
            for (String a : attrs)
                if (!spec.isNull(a))
                    copy.setValue(a, spec.getString(a), QUIET);
        }
        // Set even when the source had no specifications.
        assetSpecCreated = true;
    }
}
