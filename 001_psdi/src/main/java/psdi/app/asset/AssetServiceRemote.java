/*
 * Remote contract of the asset service: it finds one asset by an attribute and a value, as seen by
 * the given user.
 */
package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

public interface AssetServiceRemote extends AppServiceRemote
{
    public MboRemote getAsset(UserInfo userInfo, String attribute, String value) throws MXException, RemoteException;
}
