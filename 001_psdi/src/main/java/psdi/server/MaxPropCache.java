package psdi.server;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import psdi.mbo.MaximoCache;
import psdi.security.UserInfo;

/**
 * The system properties (MAXPROP, MAXPROPVALUE) as the server holds them, with the ones set in
 * the properties file, which win.
 */
public class MaxPropCache implements MaximoCache
{
    private HashMap<String, String> values = null;
    private HashSet<String> fileProps = new HashSet<String>();

    public String getName()
    {
        return "MAXPROP";
    }

    public void init()
    {
    }

    public synchronized void reload()
    {
        // Dropping the map makes the next read load it again from the database and the file;
        // reload(key) does the same whatever key it is given.
        values = null;
    }

    public synchronized void reload(String key)
    {
        values = null;
    }

    /**
     * Loaded on first use. Database rows go in first and properties file entries over them, keys
     * lower-cased so every lookup ignores case. A map built after a failed query is returned but
     * not kept, so each call reads again until a query succeeds.
     */
    private synchronized HashMap<String, String> values()
    {
        if (values == null)
        {
            HashMap<String, String> loaded = new HashMap<String, String>();
            boolean complete = true;
            try
            {
                for (Object[] r : DBManager.query("select propname, propvalue from maxpropvalue"))
                    loaded.put(((String) r[0]).toLowerCase(), (String) r[1]);
            }
            catch (SQLException e)
            {
                // no property table yet, or the query failed; not kept, so the next call reads again
                complete = false;
            }
            Properties file = MXServer.getMXServer().getFileConfig();
            // Refilled on every load, so it holds only the names of the last read, in the file's
            // own case.
            fileProps.clear();
            for (String n : file.stringPropertyNames())
            {
                fileProps.add(n);
                // Put after the database rows, so a file entry replaces a row of the same name
                // whatever the case of either.
                loaded.put(n.toLowerCase(), file.getProperty(n));
            }
            if (!complete)
                return loaded;
            values = loaded;
        }
        return values;
    }

    public boolean propertyExistsInCache(String name) throws RemoteException
    {
        return values().containsKey(name.toLowerCase());
    }

    public String getProperty(String name)
    {
        return values().get(name.toLowerCase());
    }

    public String getProperty(String name, UserInfo userInfo, String serverGuid)
    {
        return getProperty(name);
    }

    /**
     * The names of the properties set in the properties file.
     */
    public HashSet<String> getFilePropNames()
    {
        // Loads first, so the names are filled even when no property was read yet.
        values();
        return fileProps;
    }
}
