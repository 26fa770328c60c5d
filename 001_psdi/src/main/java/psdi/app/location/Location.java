package psdi.app.location;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.asset.Asset;
import psdi.app.common.AncMbo;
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
        return hierarchies.isEmpty() ? null : hierarchies;
    }

    /**
     * True for a storeroom.
     */
    public boolean isStore() throws MXException, RemoteException
    {
        return !isNull("type") && getTranslator().toInternalString("LOCTYPE", getString("type"), this).equals("STOREROOM");
    }

    /**
     * The asset at the location when there is exactly one, else null.
     */
    public String getAssetForLocation() throws MXException, RemoteException
    {
        MboSetRemote assets = getMboSet("$ASSETATLOC", "ASSET", "location = :location and siteid = :siteid");
        MboRemote asset = assets.getMbo(0);
        return asset == null || assets.getMbo(1) != null ? null : asset.getString("assetnum");
    }

    /**
     * Refuses a user of no group that may use all storerooms (MAXGROUP.AUTHALLSTOREROOMS) or
     * this one (LOCAUTH).
     */
    public void authorizeUserStore(String userName) throws MXException, RemoteException
    {
        SqlFormat sqf = new SqlFormat(this, "location = :location and siteid = :siteid and exists (select 1 from maxgroup g, groupuser u"
                + " where u.groupname = g.groupname and u.userid = :1 and (g.authallstorerooms = 1 or g.groupname in"
                + " (select a.groupname from locauth a where a.location = :location and a.siteid = :siteid)))");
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
}
