package psdi.app.site;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The SITE service: sites and their organizations.
 */
public interface SiteServiceRemote extends AppServiceRemote
{
    /**
     * The organization of a site (null for an unknown site).
     */
    public String getOrgForSite(String siteId, UserInfo userInfo) throws MXException, RemoteException;

    /**
     * The item set of an organization (null for an unknown organization).
     */
    public String getItemSetIdForOrg(UserInfo userInfo, String orgId) throws MXException, RemoteException;
}
