package psdi.app.location;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.asset.Asset;
import psdi.app.common.AncMbo;
import psdi.app.item.ItemStructRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A location of a site (LOCATIONS): operating places, storerooms and the like (TYPE, domain
 * LOCTYPE), with a status (LOCASSETSTATUS). Storerooms keep their hierarchy (STOREROOMPARENT) in
 * ancestor records.
 */
public class Location extends StatefulMbo implements LocationRemote, AncMbo
{
    private boolean clearDupSeqNumsOnMeterGroupChange = false;

    private boolean initNonInteractiveStatChange = false;

    public Location(MboSet ms) throws MXException, RemoteException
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
     * The service address of this location (its SERVICEADDRESS relationship), or null.
     */
    public MboRemote getServiceAddress() throws MXException, RemoteException
    {
        return getMboSet("SERVICEADDRESS").getMbo(0);
    }

    public boolean hasServiceAddress() throws MXException, RemoteException
    {
        return getServiceAddress() != null;
    }

    /**
     * The hierarchy rows (LOCHIERARCHY) of this location in its systems, or null when it has none.
     */
    public MboSetRemote getHierarchies() throws MXException, RemoteException
    {
        MboSetRemote hierarchies = getMboSet("$LOCHIERARCHIES", "LOCHIERARCHY", "location = :location and siteid = :siteid");
        // Null rather than an empty set, so callers test for null.
        return hierarchies.isEmpty() ? null : hierarchies;
    }

    /**
     * True for a storeroom.
     */
    public boolean isStore() throws MXException, RemoteException
    {
        // A null type is never a storeroom. The internal value is compared, so synonyms count.
        return !isNull("type") && getTranslator().toInternalString("LOCTYPE", getString("type"), this).equals("STOREROOM");
    }

    /**
     * The asset at the location when there is exactly one, else null.
     */
    public String getAssetForLocation() throws MXException, RemoteException
    {
        MboSetRemote assets = getMboSet("$ASSETATLOC", "ASSET", "location = :location and siteid = :siteid");
        MboRemote asset = assets.getMbo(0);
        // Null both when there is no asset and when there are several.
        return asset == null || assets.getMbo(1) != null ? null : asset.getString("assetnum");
    }

    /**
     * Refuses a user of no group that may use all storerooms (MAXGROUP.AUTHALLSTOREROOMS) or
     * this one (LOCAUTH).
     */
    public void authorizeUserStore(String userName) throws MXException, RemoteException
    {
        // The user passes when they belong to a group that may use all storerooms, or to a group
        // listed in LOCAUTH for this location and site.
        SqlFormat sqf = new SqlFormat(this, "location = :location and siteid = :siteid and exists (select 1 from maxgroup g, groupuser u"
                + " where u.groupname = g.groupname and u.userid = :1 and (g.authallstorerooms = 1 or g.groupname in"
                + " (select a.groupname from locauth a where a.location = :location and a.siteid = :siteid)))");
        // The user name is bound with the type of LOCATIONS.CHANGEBY.
        sqf.setObject(1, "LOCATIONS", "CHANGEBY", userName);
        if (getMboSet("$STOREAUTH", "LOCATIONS", sqf.format()).isEmpty())
            throw new MXApplicationException("locations", "usernotauthorizedstore", new Object[] { getString("location"), userName });
    }

    /**
     * Changes the status of the location; on request also of the locations under it in its
     * systems and of the assets standing at it, takes it off the routes it stands on (no safety
     * plans are kept for it), and makes its PMs (and those of its assets) inactive when it leaves
     * OPERATING, active again when it returns.
     */
    public void changeStatus(String status, Date date, String memo, boolean rollToAllChildren, boolean rollToAllAssets,
            boolean removeFromActiveRoutes, boolean removeFromActiveSP, boolean changePMStatus, boolean changeAssetPMStatus)
            throws MXException, RemoteException
    {
        // The location's own status changes first; routes, PMs, assets and child locations follow.
        changeStatus(status, date, memo);
        if (removeFromActiveRoutes)
            getMboSet("$LOCROUTESTOPS", "ROUTE_STOP", "location = :location and assetlocsiteid = :siteid and assetnum is null").deleteAll(NOACCESSCHECK);
        if (changePMStatus)
            Asset.changePMStatus(this, "location = :location and siteid = :siteid and assetnum is null");
        if (rollToAllAssets)
        {
            MboSetRemote assets = getMboSet("$LOCASSETS", "ASSET", "location = :location and siteid = :siteid");
            for (int i = 0; assets.getMbo(i) != null; i++)
                ((Asset) assets.getMbo(i)).changeStatus(status, false, removeFromActiveRoutes, removeFromActiveSP, changeAssetPMStatus);
        }
        if (!rollToAllChildren)
            return;
        MboSetRemote children = getMboSet("$LOCCHILDREN", "LOCATIONS",
                "siteid = :siteid and location in (select location from lochierarchy where parent = :location and siteid = :siteid)");
        for (int i = 0; children.getMbo(i) != null; i++)
            ((Location) children.getMbo(i)).changeStatus(status, date, memo, true, rollToAllAssets, removeFromActiveRoutes,
                    removeFromActiveSP, changePMStatus, changeAssetPMStatus);
    }

    /**
     * Whether meter sequence numbers doubled by a meter group change are cleared rather than
     * questioned.
     */
    public boolean getClearDupSeqNumsOnMeterGroupChange()
    {
        return clearDupSeqNumsOnMeterGroupChange;
    }

    /**
     * Marks the next status change as made without the user's answers (from workflow).
     */
    public void setInitNonInteractiveStatChange(boolean nonInteractive) throws MXException, RemoteException
    {
        initNonInteractiveStatChange = nonInteractive;
    }

    /**
     * Refuses a location without meters.
     */
    public void hasMeters() throws MXException, RemoteException
    {
        if (getMboSet("LOCATIONMETER").isEmpty())
            throw new MXApplicationException("locations", "nometers", new Object[] { getString("location") });
    }

    /**
     * Refuses a location whose meters have no readings.
     */
    public void hasReadings() throws MXException, RemoteException
    {
        if (getMboSet("$LOCREADINGS", "LOCMETERREADING", "location = :location and siteid = :siteid").isEmpty())
            throw new MXApplicationException("locations", "noreadings", new Object[] { getString("location") });
    }

    /**
     * True when the site has a location system that the location is not in yet.
     */
    public boolean canAssociateSystem() throws MXException, RemoteException
    {
        return !getMboSet("$FREESYSTEMS", "LOCSYSTEM",
                "siteid = :siteid and systemid not in (select systemid from lochierarchy where location = :location and siteid = :siteid)").isEmpty();
    }

    /**
     * Refuses a location that has no item, whose item has no assembly structure under it, or that
     * stands in no location system and whose site has no primary system to put the structure in.
     */
    public void canApplyIAS() throws MXException, RemoteException
    {
        // The checks run in this order: item, then structure, then system.
        if (isNull("itemnum"))
            throw new MXApplicationException("locations", "noitemforias", new Object[] { getString("location") });
        if (getIASChildren(getString("itemnum")).isEmpty())
            throw new MXApplicationException("locations", "noiasforitem", new Object[] { getString("itemnum") });
        if (getIASSystem() == null)
            throw new MXApplicationException("locations", "nosystemforias", new Object[] { getString("location") });
    }

    /**
     * Applies the assembly structure of the location's item: each item under it (QUANTITY times)
     * becomes a new location, numbered by the LOCATION autokey, under its parent's location in the
     * location's system, and so on down the structure. The new locations are saved with this one.
     */
    public void applyIASAutoNumAll() throws MXException, RemoteException
    {
        // Besides refusing, this check ensures that getIASSystem below does not return null.
        canApplyIAS();
        String systemid = getIASSystem();
        // The "1 = 0" clause opens an empty set that only takes new rows.
        MboSetRemote hierarchy = getMboSet("$IASHIERARCHY", "LOCHIERARCHY", "siteid = :siteid and 1 = 0");
        SqlFormat sqf = new SqlFormat(this, "location = :location and siteid = :siteid and systemid = :1");
        sqf.setObject(1, "LOCHIERARCHY", "SYSTEMID", systemid);
        MboSetRemote own = getMboSet("$IASOWNHIERARCHY", "LOCHIERARCHY", sqf.format());
        // A location not yet in the system gets a top row there, with no parent.
        MboRemote top = own.getMbo(0);
        if (top == null)
        {
            top = hierarchy.add();
            top.setValue("location", getString("location"), NOACCESSCHECK);
            top.setValue("systemid", systemid, NOACCESSCHECK);
        }
        top.setValue("children", true, NOACCESSCHECK);
        setValue("haschildren", true, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        applyIAS(this, getString("itemnum"), systemid, getMboSet("$IASLOCATIONS", "LOCATIONS", "siteid = :siteid and 1 = 0"), hierarchy);
    }

    private void applyIAS(MboRemote parent, String parentItem, String systemid, MboSetRemote locations, MboSetRemote hierarchy)
            throws MXException, RemoteException
    {
        MboSetRemote children = getIASChildren(parentItem);
        for (int i = 0; children.getMbo(i) != null; i++)
        {
            MboRemote child = children.getMbo(i);
            boolean hasChildren = !getIASChildren(child.getString("itemnum")).isEmpty();
            // The quantity is cut to a whole number, with a minimum of one: 2.7 makes 2 locations,
            // and 0 or 0.5 makes 1.
            for (int n = 0; n < Math.max(1, (int) child.getDouble("quantity")); n++)
            {
                Location loc = (Location) locations.add();
                // The autokey must be set before the location number is copied to the hierarchy
                // row.
                loc.getMboValue("location").autoKey();
                loc.setValue("itemnum", child.getString("itemnum"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
                loc.setValue("itemsetid", child.getString("itemsetid"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
                MboRemote item = ((ItemStructRemote) child).getMyItemMbo();
                // Without an item record, the description is the item number.
                loc.setValue("description", item == null ? child.getString("itemnum") : item.getString("description"), NOACCESSCHECK);
                // Type and status come from the top location, not from the parent.
                loc.setValue("type", getString("type"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
                loc.setValue("status", getString("status"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
                loc.setValue("haschildren", hasChildren, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
                MboRemote h = hierarchy.add();
                h.setValue("location", loc.getString("location"), NOACCESSCHECK);
                h.setValue("parent", parent.getString("location"), NOACCESSCHECK);
                h.setValue("systemid", systemid, NOACCESSCHECK);
                h.setValue("children", hasChildren, NOACCESSCHECK);
                // The new location becomes the parent of the level below.
                if (hasChildren)
                    applyIAS(loc, child.getString("itemnum"), systemid, locations, hierarchy);
            }
        }
    }

    /**
     * The structure rows right under the item in the assembly structure of the location's item.
     */
    private MboSetRemote getIASChildren(String parentItem) throws MXException, RemoteException
    {
        // The item number bound is always this location's, so every level reads the structure of
        // the top item. The set name includes the parent item, so each level reads its own rows.
        SqlFormat sqf = new SqlFormat(this, "parent = :1 and itemid = :itemnum and itemsetid = :itemsetid");
        sqf.setObject(1, "ITEMSTRUCT", "PARENT", parentItem);
        return getMboSet("$IAS_" + parentItem, "ITEMSTRUCT", sqf.format());
    }

    /**
     * The system that the structure goes into: the first system the location stands in, else the
     * site's primary system; null when there is neither.
     */
    private String getIASSystem() throws MXException, RemoteException
    {
        // The first hierarchy row read decides the system when the location stands in several.
        MboRemote h = getMboSet("$IASSYSTEM", "LOCHIERARCHY", "location = :location and siteid = :siteid").getMbo(0);
        if (h != null)
            return h.getString("systemid");
        MboRemote system = getMboSet("$IASPRIMARYSYSTEM", "LOCSYSTEM", "siteid = :siteid and primarysystem = :yes").getMbo(0);
        return system == null ? null : system.getString("systemid");
    }
}
