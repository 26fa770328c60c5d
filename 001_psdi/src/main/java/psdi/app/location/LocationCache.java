/*
 * Keeps location descriptions in one server-wide map keyed by site and location, and fills each
 * key from the LOCATIONS table on its first lookup. getInstance returns the cache registered under
 * "LOCATION" and registers it on first call. Both reload variants clear every entry, so later
 * lookups query again. Every read and write of the map is synchronized on the instance.
 */
package psdi.app.location;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import psdi.mbo.MaximoCache;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The descriptions of the locations, by site and location, read on first use ("LOCATION"
 * cache).
 */
public class LocationCache implements MaximoCache
{
    private final HashMap<String, String> descriptions = new HashMap<String, String>();

    /**
     * Synchronized on the class, so two concurrent first calls cannot register two caches.
     */
    public static synchronized LocationCache getInstance() throws MXException
    {
        LocationCache cache = (LocationCache) MXServer.getMXServer().getFromMaximoCache("LOCATION");
        if (cache == null)
        {
            cache = new LocationCache();
            MXServer.getMXServer().addToMaximoCache("LOCATION", cache);
        }
        return cache;
    }

    public String getName()
    {
        return "LOCATION";
    }

    public void init() throws MXException
    {
    }

    public synchronized void reload() throws MXException
    {
        descriptions.clear();
    }

    public synchronized void reload(String key) throws MXException
    {
        // Clears everything, whatever key is given.
        descriptions.clear();
    }

    /**
     * The description of the location of the site, or null.
     */
    public synchronized String getDescForLocSite(String siteid, String location, UserInfo userInfo) throws MXException
    {
        // For example, site S1 and location L2 give the key S1/L2.
        String key = siteid + "/" + location;
        if (!descriptions.containsKey(key))
        {
            try
            {
                List<Object[]> rows = DBManager.query("select description from locations where siteid = ? and location = ?", siteid, location);
                // An unknown location is stored as null, so containsKey keeps it from being
                // queried again.
                descriptions.put(key, rows.isEmpty() ? null : (String) rows.get(0)[0]);
            }
            catch (SQLException e)
            {
                throw new MXSystemException("system", "sql", e);
            }
        }
        return descriptions.get(key);
    }
}
