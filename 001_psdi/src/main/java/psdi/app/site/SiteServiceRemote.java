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
}
