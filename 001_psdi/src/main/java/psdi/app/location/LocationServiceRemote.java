/*
 * Remote view of the location service: storerooms, primary systems and the top of a system's
 * hierarchy.
 */
package psdi.app.location;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

public interface LocationServiceRemote extends AppServiceRemote
{
    public MboSetRemote getStoreLocations(UserInfo userInfo) throws MXException, RemoteException;

    /**
     * Covers all sites; with several, the first by site, then system.
     */
    public String getPrimarySystem(UserInfo userInfo) throws MXException, RemoteException;

    public String getPrimarySystem(UserInfo userInfo, String siteid) throws MXException, RemoteException;

    /**
     * Null when the site has no primary system or that system's hierarchy has no top row.
     */
    public MboRemote getTopLevelinPrimarySystem(UserInfo userInfo, String siteid) throws MXException, RemoteException;

    public MboRemote getTopLevelInSystem(UserInfo userInfo, String systemid, String siteid) throws MXException, RemoteException;
}
