package psdi.app.location;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The LOCATION service: the storerooms, and the location systems (LOCSYSTEM) with their
 * hierarchies (LOCHIERARCHY), the primary system of a site first.
 */
public class LocationService extends AppService implements LocationServiceRemote
{
    public LocationService() throws RemoteException
    {
        super();
    }

    public LocationService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    /**
     * The storerooms (locations of type STOREROOM).
     */
    public MboSetRemote getStoreLocations(UserInfo userInfo) throws MXException, RemoteException
    {
        MboSetRemote stores = getMboSet("LOCATIONS", userInfo);
        // Uses every external value of the internal STOREROOM, so synonyms of that type count as
        // storerooms too.
        stores.setWhere("type in (" + getMXServer().getMaximoDD().getTranslator().toExternalList("LOCTYPE", "STOREROOM") + ")");
        return stores;
    }

    /**
     * The primary system of all sites (the first one when several sites have one).
     */
    public String getPrimarySystem(UserInfo userInfo) throws MXException, RemoteException
    {
        // A null site drops the site condition, so with several primary systems the lowest siteid
        // wins.
        return getPrimarySystem(userInfo, null);
    }

    /**
     * The primary system of the site, or null.
     */
    public String getPrimarySystem(UserInfo userInfo, String siteid) throws MXException, RemoteException
    {
        MboSetRemote systems = getMboSet("LOCSYSTEM", userInfo);
        SqlFormat sqf = new SqlFormat(userInfo, siteid == null ? "primarysystem = 1" : "primarysystem = 1 and siteid = :1");
        // The :1 bind is set only when the where clause contains it.
        if (siteid != null)
            sqf.setObject(1, "LOCSYSTEM", "SITEID", siteid);
        systems.setWhere(sqf.format());
        // The order makes getMbo(0) pick the same row every time: lowest siteid, then lowest
        // systemid.
        systems.setOrderBy("siteid, systemid");
        MboRemote system = systems.getMbo(0);
        return system == null ? null : system.getString("systemid");
    }

    /**
     * The top of the hierarchy of the site's primary system, or null.
     */
    public MboRemote getTopLevelinPrimarySystem(UserInfo userInfo, String siteid) throws MXException, RemoteException
    {
        String systemid = getPrimarySystem(userInfo, siteid);
        // With no primary system there is no top, and the query is skipped.
        return systemid == null ? null : getTopLevelInSystem(userInfo, systemid, siteid);
    }

    /**
     * The location without parent in the system's hierarchy (LOCHIERARCHY row), or null.
     */
    public MboRemote getTopLevelInSystem(UserInfo userInfo, String systemid, String siteid) throws MXException, RemoteException
    {
        MboSetRemote tops = getMboSet("LOCHIERARCHY", userInfo);
        // A hierarchy row with no parent is the top. A null site searches every site, and with no
        // order set the first row the set returns wins.
        SqlFormat sqf = new SqlFormat(userInfo, siteid == null ? "parent is null and systemid = :1" : "parent is null and systemid = :1 and siteid = :2");
        sqf.setObject(1, "LOCHIERARCHY", "SYSTEMID", systemid);
        if (siteid != null)
            sqf.setObject(2, "LOCHIERARCHY", "SITEID", siteid);
        tops.setWhere(sqf.format());
        // Null when the system has no parentless row.
        return tops.getMbo(0);
    }
}
