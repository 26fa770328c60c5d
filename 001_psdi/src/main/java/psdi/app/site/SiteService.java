/*
 * Answers site and organization questions for the SITE service. init puts a SiteCache into the
 * server's cache under SITE unless one is already there. getOrgForSite then reads through that
 * cache, so init must run before it is called. The other two lookups query the database directly
 * on every call.
 */
package psdi.app.site;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The SITE service: it serves ORGANIZATION and SITE, and holds the site cache ("SITE").
 */
public class SiteService extends AppService implements SiteServiceRemote
{
    public SiteService() throws RemoteException
    {
        super();
    }

    public SiteService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    public void init()
    {
        super.init();
        try
        {
            // Adds the cache only when it is absent, leaving an existing SITE cache and its loaded
            // map in place.
            if (getMXServer().getFromMaximoCache("SITE") == null)
                getMXServer().addToMaximoCache("SITE", new SiteCache());
        }
        catch (MXException e)
        {
            // A failure here is logged, not thrown, so init still returns.
            getServiceLogger().error(e);
        }
    }

    public String getOrgForSite(String siteId, UserInfo userInfo) throws MXException, RemoteException
    {
        // The SITE entry is cast to SiteCache, so it must be the SiteCache that init added. Site
        // ids match regardless of case.
        return ((SiteCache) getMXServer().getFromMaximoCache("SITE")).getOrgForSite(siteId, userInfo);
    }

    /**
     * True when the organization has at least one site.
     */
    public boolean orgHasASite(String orgId) throws MXException, RemoteException
    {
        try
        {
            // Only existence matters: one matching site is enough, and an organization with no
            // site gives false.
            return !DBManager.query("select 1 from site where orgid = ?", orgId).isEmpty();
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }

    /**
     * The item set of an organization (null for an unknown organization).
     */
    public String getItemSetIdForOrg(UserInfo userInfo, String orgId) throws MXException, RemoteException
    {
        try
        {
            List<Object[]> rows = DBManager.query("select itemsetid from organization where orgid = ?", orgId);
            // Returns the first row's item set, or null when no organization matches. A matching
            // organization whose itemsetid is null also gives null.
            return rows.isEmpty() ? null : (String) rows.get(0)[0];
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }
}
