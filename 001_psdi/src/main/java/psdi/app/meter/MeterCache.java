/*
 * Caches every meter's id and name, read in one query from METER on first use. The cache is
 * registered with the server's Maximo cache under the key "METER". The map lives until a reload
 * drops it, and the next lookup queries it again.
 */
package psdi.app.meter;

import java.sql.SQLException;
import java.util.HashMap;

import psdi.mbo.MaximoCache;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The meters by id ("METER" cache), read from METER on first use; formulas name a meter by its id.
 */
public class MeterCache implements MaximoCache
{
    /**
     * This is null until the first lookup, and null again after either reload; all access goes
     * through synchronized methods.
     */
    private HashMap<Long, MeterInfo> meters = null;

    /**
     * A cache that is already registered is reused, so all callers share one map; synchronizing
     * keeps two first callers from registering two caches.
     */
    public static synchronized MeterCache getInstance() throws MXException
    {
        MeterCache cache = (MeterCache) MXServer.getMXServer().getFromMaximoCache("METER");
        if (cache == null)
        {
            cache = new MeterCache();
            MXServer.getMXServer().addToMaximoCache("METER", cache);
        }
        return cache;
    }

    public String getName()
    {
        return "METER";
    }

    public void init() throws MXException
    {
    }

    public synchronized void reload() throws MXException
    {
        meters = null;
    }

    /**
     * The key is not used, so any reload clears the whole map.
     */
    public synchronized void reload(String key) throws MXException
    {
        meters = null;
    }

    /**
     * The meter of the id, or null.
     */
    public synchronized MeterInfo getMeterInfo(int meterId) throws MXException
    {
        if (meters == null)
        {
            HashMap<Long, MeterInfo> read = new HashMap<Long, MeterInfo>();
            try
            {
                // Each row gives its meterid as a Number, which is widened to long to match the
                // map's Long keys.
                for (Object[] r : DBManager.query("select meterid, metername from meter"))
                {
                    long id = ((Number) r[0]).longValue();
                    read.put(id, new MeterInfo(id, (String) r[1]));
                }
            }
            catch (SQLException e)
            {
                throw new MXSystemException("system", "sql", e);
            }
            // The map is stored only once every row has been read, so an SQL failure leaves it
            // null and the next call queries again.
            meters = read;
        }
        // The cast makes the key a Long, so id 42 finds the entry stored as 42L; an Integer key
        // would never match.
        return meters.get((long) meterId);
    }
}
