/*
 * Caches, per site, the LOCHIERARCHY rows grouped by system, each location mapped to its parent
 * and whether it has children. A site is read from the database the first time a lookup asks for
 * it, and kept until reload drops that site or all of them. Lookups either list the systems that
 * hold a location or walk parent links upward to build the location's path in one system. One
 * instance is registered in the server's Maximo cache under LOCHIERARCHY.
 */
package psdi.app.location;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import psdi.mbo.MaximoCache;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The location hierarchies (LOCHIERARCHY) of each site, read on first use of the site
 * ("LOCHIERARCHY" cache): the systems a location stands in and its path in each.
 */
public class LocHierarchyCache implements MaximoCache
{
    /**
     * site -> system -> location -> { parent, children flag }
     */
    private final Map<String, Map<String, Map<String, Object[]>>> sites = new HashMap<String, Map<String, Map<String, Object[]>>>();

    /**
     * Synchronized on the class, so concurrent first calls register one instance, not two.
     */
    public static synchronized LocHierarchyCache getInstance() throws MXException
    {
        LocHierarchyCache cache = (LocHierarchyCache) MXServer.getMXServer().getFromMaximoCache("LOCHIERARCHY");
        if (cache == null)
        {
            cache = new LocHierarchyCache();
            MXServer.getMXServer().addToMaximoCache("LOCHIERARCHY", cache);
        }
        return cache;
    }

    public String getName()
    {
        return "LOCHIERARCHY";
    }

    public void init() throws MXException
    {
    }

    /**
     * Drops every site; each is read again on its next lookup.
     */
    public synchronized void reload() throws MXException
    {
        sites.clear();
    }

    public synchronized void reload(String siteid) throws MXException
    {
        sites.remove(siteid);
    }

    private synchronized Map<String, Map<String, Object[]>> getSite(String siteid) throws MXException
    {
        Map<String, Map<String, Object[]>> systems = sites.get(siteid);
        if (systems != null)
            return systems;
        systems = new HashMap<String, Map<String, Object[]>>();
        try
        {
            // One query per site; rows with the same systemid share one location map.
            for (Object[] r : DBManager.query("select systemid, location, parent, children from lochierarchy where siteid = ?", siteid))
            {
                Map<String, Object[]> locations = systems.get(r[0]);
                if (locations == null)
                    systems.put((String) r[0], locations = new HashMap<String, Object[]>());
                // The children column gives false when null or zero, true for any other number.
                locations.put((String) r[1], new Object[] { r[2], r[3] != null && ((Number) r[3]).intValue() != 0 });
            }
        }
        catch (SQLException e)
        {
            // On failure the site is not stored, so the next call queries again.
            throw new MXSystemException("system", "sql", e);
        }
        sites.put(siteid, systems);
        return systems;
    }

    /**
     * The systems in which the location of the site stands.
     */
    public Set<String> getSystemsForLocSite(String siteid, String location) throws MXException
    {
        Set<String> result = new TreeSet<String>();
        for (Map.Entry<String, Map<String, Object[]>> system : getSite(siteid).entrySet())
            if (system.getValue().containsKey(location))
                result.add(system.getKey());
        return result;
    }

    /**
     * The path of the location in the system, from its top down to the location, and whether it
     * has children there.
     */
    public LocationInfo getLocationHierarchyPathInfo(String siteid, String systemid, String location) throws MXException
    {
        Map<String, Object[]> locations = getSite(siteid).get(systemid);
        LinkedList<String> path = new LinkedList<String>();
        boolean children = false;
        if (locations != null && locations.containsKey(location))
        {
            children = (Boolean) locations.get(location)[1];
            // Walks parents upward, adding each at the front; it stops at a null parent, after a
            // parent with no row of its own, or on a repeat. Example: C's parent B, B's parent A,
            // A's parent null gives A, B, C.
            for (String loc = location; loc != null && !path.contains(loc); loc = locations.containsKey(loc) ? (String) locations.get(loc)[0] : null)
                path.addFirst(loc);
        }
        // Holds one path, or none when the system or location is unknown; children is then false.
        List<List<String>> paths = new ArrayList<List<String>>();
        if (!path.isEmpty())
            paths.add(path);
        return new LocationInfo(paths, children);
    }
}
