/*
 * Declares the work order service's remote calls for priority, response date, edit settings and
 * moved-asset updates; calculateWorkPriority takes any remote record and a user, the others a
 * server-side WO.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

public interface WOServiceRemote extends AppServiceRemote
{
    public void calculateWorkPriority(MboRemote forWO, UserInfo ui) throws MXException, RemoteException;

    public void calculateResponseDate(WO forWO) throws MXException, RemoteException;

    public WoEditSettings getEditSettings(WO forWO) throws MXException, RemoteException;

    public void updateWoForMovedAsset(MboRemote movedAsset) throws MXException, RemoteException;
}
