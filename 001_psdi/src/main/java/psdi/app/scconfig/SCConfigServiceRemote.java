/*
 * Remote face of SCConfigService, through which clients list, load, refresh and save start
 * centers. Ids arrive as strings in loadStartCenterFromTemplate and saveAsTemplate but as longs
 * elsewhere. Each call takes the UserInfo it acts for, except updateStartCenter, which takes it
 * from the passed start center.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The SCCONFIG service: start centers, loaded from the templates of the user's groups.
 */
public interface SCConfigServiceRemote extends AppServiceRemote
{
    public Hashtable getPortletControlNameMap(UserInfo userInfo) throws MXException, RemoteException;

    public Object[] getStartCenters(UserInfo userInfo) throws MXException, RemoteException;

    public long loadStartCenterFromTemplate(String templateId, String groupName, UserInfo userInfo, boolean forEdit)
        throws MXException, RemoteException;

    public void saveAsTemplate(String scconfigId, UserInfo userInfo) throws MXException, RemoteException;

    public boolean templateBeingModified(UserInfo userInfo, long templateId) throws MXException, RemoteException;

    public long updateStartCenter(MboRemote startCenter) throws MXException, RemoteException;
}
