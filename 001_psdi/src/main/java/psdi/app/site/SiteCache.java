/*
 * Maps each site id to its organization id, loading every SITE row at once on the first lookup
 * after creation or a reload. Both reload methods only drop the map, so the next getOrgForSite
 * reads the table again. Every access to the map goes through synchronized methods.
 */
package psdi.app.site;

import java.sql.SQLException;
import java.util.HashMap;

import psdi.mbo.MaximoCache;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The sites and their organizations, read from SITE on first use ("SITE" cache).
 */
public class SiteCache implements MaximoCache
{
    /**
     * Keys are upper-cased site ids, and null means the map is not loaded.
     */
    private HashMap<String, String> orgOfSite = null;

    public String getName()
    {
        return "SITE";
    }

    public void init() throws MXException
    {
    }

    public synchronized void reload() throws MXException
    {
        orgOfSite = null;
    }

    public synchronized void reload(String key) throws MXException
    {
        orgOfSite = null;
    }

    public synchronized String getOrgForSite(String siteId, UserInfo userInfo) throws MXException
    {
        if (orgOfSite == null)
        {
            orgOfSite = new HashMap<String, String>();
            try
            {
                for (Object[] r : DBManager.query("select siteid, orgid from site"))
                    orgOfSite.put(((String) r[0]).toUpperCase(), (String) r[1]);
            }
            catch (SQLException e)
            {
                // The map is dropped on failure, so a half-filled map is not kept and the next
                // call tries the load again.
                orgOfSite = null;
                throw new MXSystemException("system", "sql", e);
            }
        }
        // Lookup ignores case: site1 finds a row stored as SITE1. A null or unknown site gives
        // null.
        return siteId == null ? null : orgOfSite.get(siteId.toUpperCase());
    }
}
