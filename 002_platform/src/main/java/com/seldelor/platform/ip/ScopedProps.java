/*
 * Looks up configuration values for one host by trying property names from most to least specific:
 * a domain-qualified name, a name suffixed with the host's IP, a name suffixed with a scope whose
 * IP set holds the host, and finally the bare name. At class load the system properties are split
 * once into a table that maps each base name to its scope names and values. Scoped lookups fetch
 * scopes from ScopeMap and index them by name. String results feed small converters that yield
 * ints, booleans, ';'-separated lists or unquoted commands, and many named getters wrap these with
 * fixed property keys and defaults. All state is static, and the scope index is only touched under
 * the class lock.
 */
package com.seldelor.platform.ip;

import com.seldelor.platform.ip.messages.PlatformIpLocalizedMessages;
import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;
import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.discovery.scope.Scope;
import com.seldelor.platform.model.topology.net.IpAddress;
import com.seldelor.platform.util.ModelFactory;
import com.seldelor.platform.util.Props;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * reads properties from system properties and qualifies them first by a domain
 * name (if has a domain) and then by a scope (e.g. .SiteDataCenter432 property
 * value qualified by a .SiteDataCenter432 scope).
 */
public class ScopedProps extends Props {

    private static final Logger LOG = LogFactory.getLogger(ScopedProps.class);

    private static final ScopedProps p_ = new ScopedProps();

    /**
     * Read once at class initialization, so changing the debugging setting later has no effect on
     * the extra debug output here.
     */
    private static final boolean extraDebugging_ = getPlatformIpExtraDebugging();

    // utilities for scoping
    // current scopedProperties_ is a Map: key= parent key
    // value: Map: key = scopeName, value = value
    // eg propertyName.Scope1=value1
    // propertyName.Scope2=value2
    // propertyName.Scope3=value3
    private static Map scopedProperties_ = initScopedProperties();

    /**
     * Scope name to Scope index; stays null until refreshScopes first runs and is replaced by a
     * new map whenever ScopeMap hands back a different array.
     */
    private static Map scopeNameMap_ = null;

    /**
     * Last array returned by ScopeMap.readScopes, kept only for the identity check that decides
     * whether scopeNameMap_ must be rebuilt.
     */
    private static Scope[] scopes_ = null;

    /**
     * When true, getStringPropertyWithScope answers null at once, so getStringProperty(name, ip)
     * falls from the ip-qualified name straight to the bare name.
     */
    private static boolean ignorePropertyScopes_ = false;

    protected ScopedProps() {
    }


    // ignore property names with trailing ints
    private static boolean isInt(String s) {
        try {
            // Integer.parseInt accepts an optional sign, so "7" and "-3" count as ints, while "",
            // "SiteA" or a number too large for an int do not.
            Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    // parses the system properties just once and returns a map of properties
    private static Map initScopedProperties() {
        // Built once from the system properties present when the class loads; properties set
        // afterwards never reach the scoped table.
        Map scopedProperties = new HashMap();
        
        // allow bypassing property scopes if property is defined
        if (!getIgnorePropertyScopes()) {
            // Every property name is visited, so the table also holds plain names split at their
            // last dot, e.g. "com.seldelor.SshPort" is stored under base "com.seldelor" with scope
            // "SshPort"; such entries only matter if a scope has that name.
            Enumeration e = System.getProperties().propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = System.getProperties().getProperty(key);
                // Splitting at the last dot makes "a.b.c.SiteDC=x" base "a.b.c" with scope
                // "SiteDC", so domain-qualified names such as "name.example.com" also work as base
                // keys.
                int lastDot = key.lastIndexOf(".");
                if (lastDot == -1) {
                    // we are looking for keys of the form
                    // key.scope, if there are no scopes don't store in this map
                    continue;
                }
                String baseKey = key.substring(0, lastDot);
                String scopeName = key.substring(lastDot + 1);
                // IP-qualified keys end in a numeric octet, e.g. "name.10.0.0.5" gives scope "5",
                // so this check keeps them out of the scoped table; the direct name.ip lookup
                // finds them instead.
                if (isInt(scopeName)) {
                    // we don't want to use any properties whose scope name is
                    // an integer.
                    continue;
                }
                // We have found a key with a property scope,
                // put it in the scopedProperty map.
                // Store off each value, so we can check the scope later.
                Map map = (Map) scopedProperties.get(baseKey);
                // Creating the inner map on first use gives one inner map per base key, holding
                // every scope value seen for it.
                if (map == null) {
                    map = new HashMap();
                    scopedProperties.put(baseKey, map);
                }
                map.put(scopeName, value);

            }
        }
        // When scopes are ignored the map is empty, so every scoped lookup ends at its map == null
        // check.
        return scopedProperties;
    }

    /**
     * Synchronized on the class like its callers, so the name index is never swapped while a
     * lookup is iterating over it.
     */
    private synchronized static void refreshScopes() throws ScopeException {
        Scope[] scopes = ScopeMap.readScopes();
        // Reference comparison: the index is rebuilt only when readScopes returns a different
        // array object, so a call that gets back the same array does no map work.
        if (scopes != scopes_) {
            scopes_ = scopes;
            scopeNameMap_ = new HashMap(scopes.length);

            for (int i = 0; i < scopes.length; i++) {
                Scope scope = scopes_[i];
                String scopeName;
                try {
                    // A scope without a name cannot be indexed, so the whole refresh fails with
                    // MalformedScopeException instead of skipping that scope.
                    scopeName = scope.getName();
                } catch (AttributeNotSetException nse) {
                    Object[] params = { scope };
                    throw (new MalformedScopeException(PlatformIpLocalizedMessages.
                                                           getFormattedString("PLATFORM.IP.E.33", params)));
                }
                // Two scopes with the same name leave only the later one in the index.
                scopeNameMap_.put(scopeName, scope);
            }
        }
    }

    /**
     * Refreshes first so that a name added to ScopeMap since the last lookup is found; returns
     * null for an unknown name and passes on any ScopeException from the refresh.
     */
    public synchronized static Scope getScopeByName(String scopeName) throws ScopeException { 
        refreshScopes();
        return (Scope) scopeNameMap_.get(scopeName);
    }

    //
    // scoped-related property getters
    //
    public synchronized static String getStringPropertyWithScope(String name,
            String ip) {
        if (ignorePropertyScopes_) {
            return null;
        }
        // name is the full base key, including any domain suffix added by getStringProperty(name,
        // uname, ip).
        Map map = (Map) scopedProperties_.get(name);
        if (map == null) {
            if (extraDebugging_) {
                LOG.debug("getStringPropertyWithScope: property "
                        + name + " has no scoped values");
            }
            return null;
        }
        try {
            // A failed refresh is only logged; the lookup goes on with whatever index
            // refreshScopes left behind.
            refreshScopes();
        } catch (ScopeException se) {
            LOG.error(PlatformIpLocalizedMessages.
                          getString("PLATFORM.IP.E.34"), se);
        }

        // ip must be in dotted notation; it becomes an IpAddress model object so that scope IP
        // sets can test membership.
        IpAddress ipaddr = (IpAddress) ModelFactory
                .newInstance(IpAddress.class);
        ipaddr.setDotNotation(ip);

        // Iteration follows HashMap order, so when an address lies in more than one scope that has
        // a value, which value wins is not fixed; the first matching scope returns.
        for (Iterator scopeNames = map.keySet().iterator(); scopeNames
                .hasNext();) {
            String scopeName = (String) scopeNames.next();
            try {
                Scope scope = (Scope) scopeNameMap_.get(scopeName);
                IpCompositeSet ipset = ScopeToIpSet.convert(scope);
                // A null set from convert counts as no match, so that scope is skipped.
                if (ipset != null && ipset.contains(ipaddr)) {
                    String value = (String) map.get(scopeName);
                    if (extraDebugging_) {
                        LOG.debug("getStringPropertyWithScope: return name=["
                                + name + "] value=[" + value + "]");
                    }
                    return (String) map.get(scopeName);
                }
            } catch (ScopeException ex) {
                // A ScopeException from one scope is logged with its name, and the loop goes on
                // with the remaining scopes.
                Object[] params = { scopeName };
                LOG.error(PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.35", params)
                              ,ex);
            }
        }
        // No scope holding the address had a value, so the caller falls back to the unqualified
        // property.
        return null;
    }

    // additional methods mirroring some from Props but adding
    // the functionality of retrieving properties for specific domain names
    // and ips.

    //
    // host-specific getters
    //

    public static String getStringProperty(String name, String ip) {
        if (ip != null) {
            // try property qualified by ip
            String value = getStringProperty(name + "." + ip);
            if (value != null) {
                if (extraDebugging_) {
                    LOG.debug("[by ip] " + name + "=>" + value);
                }
                return value;
            }
            // then check properties that are qualified by scope
            value = getStringPropertyWithScope(name, ip);
            if (value != null) {
                if (extraDebugging_) {
                    LOG.debug("[by scope] " + name + "=>" + value);
                }
                return value;
            }
        }
        // lastly, just get unqualified property
        String value = getStringProperty(name);
        if (extraDebugging_) {
            LOG.debug("[without ip] " + name + "=>" + value);
        }
        return value;
    }

    /**
     * Domain first: for uname "example.com" the whole chain (ip, scope and bare forms) runs over
     * base "n.example.com", and only if all are unset over base "n"; a null uname skips the first
     * pass.
     */
    public static String getStringProperty(String name, String uname, String ip) {
        // first, qualified by domain (priority)
        if (uname != null) {
            String value = getStringProperty(name + "." + uname, ip);
            if (value != null) {
                return value;
            }
        }
        // ...next, any non-domain specific
        return getStringProperty(name, ip);
    }
    
    //
    // host-specific int getters
    //

    private static int toInt(String value, int defaultValue) {
        // Only an absent value falls back to defaultValue; a present value is parsed as it stands,
        // so "abc" or " 42" throws NumberFormatException to the caller.
        if (value != null) {
            return Integer.parseInt(value);
        }
        return defaultValue;
    }

    /**
     * Returns a property of the "myproperty.mydomain.mycomputername" format;
     * 
     * @param name
     *            the name of the property without the "qualified" suffix;
     * @return the value of the property as an integer value.
     */
    public static int getIntProperty(String name, String uname, String ip,
            int defaultValue) {
        return toInt(getStringProperty(name, uname, ip), defaultValue);
    }

    public static int getIntProperty(String name, String ip, int defaultValue) {
        return toInt(getStringProperty(name, null, ip), defaultValue);
    }

    /**
     * Overloads without defaultValue return 0 when the property is unset everywhere.
     */
    public static int getIntProperty(String name, String uname, String ip) {
        return toInt(getStringProperty(name, uname, ip), 0);
    }

    public static int getIntProperty(String name, String ip) {
        return toInt(getStringProperty(name, null, ip), 0);
    }

    //
    // host-specific boolean getters
    //

    private static boolean toBool(String value, boolean defaultValue) {
        if (value != null) {
            // Any value other than "true", ignoring case and surrounding spaces, gives false
            // rather than defaultValue: " TRUE " is true, while "yes" or "1" is false.
            return value.trim().equalsIgnoreCase("true");
        }
        return defaultValue;
    }

    public static boolean getBooleanProperty(String name, String uname,
            String ip, boolean defaultValue) {
        return toBool(getStringProperty(name, uname, ip), defaultValue);
    }

    public static boolean getBooleanProperty(String name, String ip,
            boolean defaultValue) {
        return toBool(getStringProperty(name, null, ip), defaultValue);
    }

    public static boolean getBooleanProperty(String name, String uname,
            String ip) {
        // Overloads without defaultValue use false.
        return getBooleanProperty(name, uname, ip, false);
    }

    public static boolean getBooleanProperty(String name, String ip) {
        return getBooleanProperty(name, null, ip, false);
    }

    //
    // list getters
    //

    private static String stripQuotes(String command) {
        // Trims, then if the text starts with a double quote drops the first and last characters,
        // e.g. "\"lsof -nP\"" becomes lsof -nP; null passes through unchanged.
        if (command != null) {
            command = command.trim();
            if (command.startsWith("\"")) {
                command = command.substring(1, command.length() - 1);
            }
        }
        return command;
    }

    /**
     * Lists read only the bare property name; ip, domain and scope qualifiers do not apply to
     * them.
     */
    private static String[] getStringList(String name) {
        // get the property delimited by ";"'s.
        String value = getStringProperty(name);

        if (value == null) {
            // return an empty list
            if (extraDebugging_) {
                LOG.debug("getStringList: " + name + " is empty");
            }
            return new String[0];
        }

        String[] list = new String[0];
        // String.split drops trailing empty parts, so "a;b;" gives two elements, while "a;;b"
        // gives three with an empty middle one; spaces around items are kept.
        list = value.split(";");
        if (extraDebugging_) {
            LOG.debug("getStringList: " + name + ": " + list.length + " elements:");
            for (int i = 0; i < list.length; i++) {
                LOG.debug("    " + name + "[" + i + "]=" + list[i]);
            }
        }
        return list;
    }

    public static int getMindtermSsh2KeepAlive(String ip) {
        String name = "com.seldelor.mindterm.Ssh2KeepAlive";
        return getIntProperty(name, ip);
    }

    public static int getMindtermSsh2LogLevel(String ip) {
        String name = "com.seldelor.mindterm.Ssh2LogLevel";
        return getIntProperty(name, ip);
    }

    public static String getMindtermSsh2LogFilePrefix(String ip) {
        String name = "com.seldelor.mindterm.Ssh2LogFilePrefix";
        String value = getStringProperty(name, ip);
        // An unset prefix falls back to /tmp/ssh2, whereas the other Mindterm getters yield 0 or
        // false when unset.
        if (value == null) { // default prefix
            value = "/tmp/ssh2";
        }
        return value;
    }

    public static boolean getMindtermSsh2BlowfishOnly(String ip) {
        String name = "com.seldelor.mindterm.Ssh2BlowfishOnly";
        return getBooleanProperty(name, ip);
    }

    public static String[] getSshWeirdErrorList() {
        return getStringList("com.seldelor.SshWeirdErrorList");
    }

    public static String[] getSshWeirdReauthErrorList() {
        return getStringList("com.seldelor.SshWeirdReauthErrorList");
    }

    public static String[] getEmptyOutputNotOkayList() {
        return getStringList("com.seldelor.EmptyOutputNotOkayList");
    }

    public static String[] getRestartWmiErrorList() {
        return getStringList("com.seldelor.RestartWmiErrorList");
    }

    //
    // session pooling
    //
    public static int getSessionPoolSize(String ip) {
        String name = "com.seldelor.platform.session.PoolSize";
        return getIntProperty(name, ip);
    }

    public static int getGatewaySessionPoolSize(String ip) {
        String name = "com.seldelor.platform.session.GatewayPoolSize";
        return getIntProperty(name, ip);
    }

    public static boolean getTraceAllConnectFailures(String ip) {
        String name = "com.seldelor.platform.session.TraceAllConnectFailures";
        // default is false
        return getBooleanProperty(name, ip, false);
    }

    // disco agent stuff

    public static String getOsPath(String uname, String ip) {
        String name = "com.seldelor.discover.agent.path";
        return getStringProperty(name, uname, ip);
    }

    public static String getCatCommand(String uname, String ip) {
        String name = "com.seldelor.discover.agent.command.cat";
        return getStringProperty(name, uname, ip);
    }

    public static String getPrivilegedInterfaceSettingsCommand(String uname,
            String ip) {
        String name = "com.seldelor.discover.agent.command.interfacesettings";
        return getStringProperty(name, uname, ip);
    }

    public static String getLsofCommand(String uname, String ip) {
        String name = "com.seldelor.discover.agent.command.lsof";
        // Quoted values are unwrapped with stripQuotes; the plain command getters above return the
        // stored value untouched.
        return stripQuotes(getStringProperty(name, uname, ip));
    }

    public static String getDmidecodeCommand(String uname, String ip) {
        String name = "com.seldelor.discover.agent.command.dmidecode";
        return stripQuotes(getStringProperty(name, uname, ip));
    }

    public static String getKmadminCommand(String uname, String ip) {
        String name = "com.seldelor.discover.agent.command.kmadmin";
        return stripQuotes(getStringProperty(name, uname, ip));
    }

    public static String getAdbCommand(String uname, String ip) {
        String name = "com.seldelor.discover.agent.command.adb";
        return stripQuotes(getStringProperty(name, uname, ip));
    }

    public static boolean getIgnoreLoopbackProcesses(String uname, String ip) {
        String name = "com.seldelor.platform.os.ignoreLoopbackProcesses";
        // Defaults to true, unlike most boolean getters here, which default to false.
        return getBooleanProperty(name, uname, ip, true);
    }

    // Platform Session

    public static boolean getTelnetAccessEnabled(String ip) {
        String name = "com.seldelor.TelnetAccessEnabled";
        return getBooleanProperty(name, null, ip, false);
    }

    public static int getTelnetSessionIdleTimeout(String ip) {
        String name = "com.seldelor.TelnetSessionIdleTimeout";
        // Falls back to 300000 when no qualified or bare property is set.
        return getIntProperty(name, ip, 300000);
    }

    public static int getTelnetSessionExpectTimeout(String ip) {
        // Reads the TelnetSessionCommandTimeout key, with 240000 when it is unset.
        String name = "com.seldelor.TelnetSessionCommandTimeout";
        return getIntProperty(name, ip, 240000);
    }

    public static int getLoginExpectTimeout(String ip) {
        // No default is given, so an unset ExpectTimeout yields 0.
        return getIntProperty("com.seldelor.ExpectTimeout", ip);
    }

    public static int getCiscoExpectTimeout(String ip) {
        return getIntProperty("com.seldelor.CiscoExpectTimeout", ip);
    }

    public static boolean getRestartWmiOnFailure(String ip) {
        String name = "com.seldelor.RestartWmiOnFailure";
        // The WMI restart flags and the WMI and SSH access flags all default to true when unset.
        return getBooleanProperty(name, null, ip, true);
    }

    public static boolean getRestartWmiOnAutoDeploy(String ip) {
        String name = "com.seldelor.RestartWmiOnAutoDeploy";
        return getBooleanProperty(name, null, ip, true);
    }

    public static boolean getWmiAccessEnabled(String ip) {
        String name = "com.seldelor.WmiAccessEnabled";
        return getBooleanProperty(name, null, ip, true);
    }

    public static boolean getSshAccessEnabled(String ip) {
        String name = "com.seldelor.SshAccessEnabled";
        return getBooleanProperty(name, null, ip, true);
    }

    public static boolean getPreferWindowsSshOverGateway(String ip) {
        // ip is not used: the preference reads only the bare property, and it is false whenever
        // private gateways are not allowed.
        if (getAllowPrivateGateways()) {
            return getBooleanProperty("com.seldelor.PreferWindowsSshOverGateway");
        }
        return false;
    }

    public static String getPsDetailsCommand(String uname, String ip) {
        String name = "com.seldelor.platform.os.command.ps";
        return getStringProperty(name, uname, ip);
    }

    public static String getPsEnvCommand(String uname, String ip) {
        String name = "com.seldelor.platform.os.command.psEnv";
        return getStringProperty(name, uname, ip);
    }

    public static int getTaddmToolTimeoutFudge(String ip) {
        String name = "com.seldelor.TaddmToolTimeoutFudge";
        // Falls back to 10000 when unset.
        return getIntProperty(name, ip, 10000);
    }

    public static boolean getTaddmToolUseSshInput(String ip) {
        String name = "com.seldelor.TaddmToolUseSshInput";
        return getBooleanProperty(name, ip, false);
    }

    public static boolean getWindowsOsProviderMustBeUpToDate(String ip) {
        String name = "com.seldelor.WindowsOsProviderMustBeUpToDate";
        return getBooleanProperty(name, ip, false);
    }

    public static boolean getWindowsOsFilterAuthByDomain(String ip) {
        String name = "com.seldelor.WindowsOsFilterAuthByDomain";
        return getBooleanProperty(name, ip, false);
    }

    public static int getSshPort(String ip) {
        String name = "com.seldelor.SshPort";
        // Defaults to the standard SSH port 22 and can be overridden per ip, scope or globally.
        return getIntProperty(name, ip, 22);
    }

    public static String getPsParentCommand(String uname, String ip) {
        String name = "com.seldelor.platform.os.command.psParent";
        return getStringProperty(name, uname, ip);
    }

    public static String getPsUsersCommand(String uname, String ip) {
        String name = "com.seldelor.platform.os.command.psUsers";
        return getStringProperty(name, uname, ip);
    }

    public static String getCrontabEntriesCommand(String uname, String ip) {
        String name = "com.seldelor.discover.agent.command.crontabEntriesCommand";
        return stripQuotes(getStringProperty(name, uname, ip));
    }

    public static String getCrontabEntriesUsers(String uname, String ip) {
        String name = "com.seldelor.discover.agent.command.crontabEntriesUsers";
        return stripQuotes(getStringProperty(name, uname, ip));
    }

    public static String getLVMLvDisplay(String ip) {
        return (getStringProperty(
                                  "com.seldelor.platform.os.command.lvm.lvdisplay", ip));
    }

    public static String getLVMPvDisplay(String ip) {
        return (getStringProperty(
                                  "com.seldelor.platform.os.command.lvm.pvdisplay", ip));
    }

    public static String getLVMVgDisplay(String ip) {
        return (getStringProperty(
                                  "com.seldelor.platform.os.command.lvm.vgdisplay", ip));
    }

    public static String getCommandPartitionTableListing(String uname,
            String host) {
        String name = "com.seldelor.platform.os.command.partitionTableListing";
        // host is passed in the ip position, so it must be a dotted address for the ip and scope
        // lookups to match.
        return stripQuotes(getStringProperty(name, uname, host));
    }

    public static boolean getPlatformSessionExtraDebugging(String ip) {
        return (getBooleanProperty(
                                   "com.seldelor.platform.session.ExtraDebugging", ip,
                                   false));
    }

    public static String getLpUtil(String uname, String ip) {
        return (getStringProperty(
                                  "com.seldelor.platform.os.command.lputil", uname, ip));
    }

    public static boolean getForceDNSLookupForFqdn(String ip) {
        return (getBooleanProperty(
                                   "com.seldelor.platform.os.forceDNSLookupForFqdn",
                                   ip, false));
    }

    public static boolean getSshKbdInteractive(String ip) {
        String name = "com.seldelor.platform.session.KeyboardInteractive";
        // Defaults to true when unset.
        return (getBooleanProperty(name, ip, true));
    }

    
    public static String getFQDNCommand(String uname, String ip) {
        String name = "com.seldelor.platform.os.command.fqdn";
        return getStringProperty(name, uname, ip);
    }
    
}
