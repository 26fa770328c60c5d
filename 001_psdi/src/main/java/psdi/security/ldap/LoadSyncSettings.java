package psdi.security.ldap;

import java.util.HashMap;

/**
 * The settings of a directory synchronization: the parameters of its cron task instance
 * (Host, Port, SSLEnabled, Principal, Credential, SynchAdapter, SynchClass, SynchParameter,
 * UserMapping, GroupMapping).
 */
public class LoadSyncSettings
{
    private HashMap<String, String> params = new HashMap<String, String>();

    void set(String name, String value)
    {
        // Names are upper-cased, so "host" and "Host" are one parameter, and the last value set
        // wins.
        params.put(name.toUpperCase(), value);
    }

    /**
     * The parameter's value, or "" when it is not set.
     */
    public String get(String name)
    {
        String v = params.get(name.toUpperCase());
        return v == null ? "" : v.trim();
    }

    public boolean isSSLEnabled()
    {
        return get("SSLEnabled").equals("1") || get("SSLEnabled").equalsIgnoreCase("true");
    }
}
