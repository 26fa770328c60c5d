package psdi.app.location;

import java.rmi.RemoteException;

import psdi.mbo.HierarchicalMboSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class LocationSet extends MboSet implements LocationSetRemote, HierarchicalMboSetRemote
{
    /**
     * Once true it stays true. appendToWhere reads it on every fetch of the set.
     */
    private boolean nonStoreroom = false;

    public LocationSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Location(ms);
    }

    /**
     * Leaves the storerooms out of the set.
     */
    public void setNonStoreroom() throws MXException, RemoteException
    {
        nonStoreroom = true;
    }

    /**
     * The set becomes the locations in the hierarchy of the system, at the site of its owner (of
     * the user's insert site without one); the tree's node is found again by its caller.
     */
    public void setHierarchy(String objectName, String uniqueId, String systemId) throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        SqlFormat sqf = new SqlFormat(getUserInfo(), "siteid = :1 and location in (select location from lochierarchy where systemid = :2 and siteid = :3)");
        // Uses the owner's site, or the user's insert site when the set has no owner.
        String siteId = owner == null ? getUserInfo().getInsertSite() : owner.getString("siteid");
        sqf.setObject(1, "LOCATIONS", "SITEID", siteId);
        sqf.setObject(2, "LOCHIERARCHY", "SYSTEMID", systemId);
        // :1 and :3 are separate placeholders, so the site is bound twice. Both must be the same
        // site so that the hierarchy rows match the locations.
        sqf.setObject(3, "LOCATIONS", "SITEID", siteId);
        setRelationship(sqf.format());
        // Until the reset, the set still holds the rows of its previous relationship.
        reset();
    }

    public String appendToWhere() throws MXException, RemoteException
    {
        String where = super.appendToWhere();
        if (!nonStoreroom)
            return where;
        String notStore = "type not in (" + getTranslator().toExternalList("LOCTYPE", "STOREROOM") + ")";
        // An empty or null base clause gets only the storeroom condition. Otherwise it is joined
        // with "and", e.g. "x" becomes "x and type not in (...)".
        return where == null || where.length() == 0 ? notStore : where + " and " + notStore;
    }
}
