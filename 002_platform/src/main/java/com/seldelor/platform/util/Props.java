package com.seldelor.platform.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Observable;

/**
 * Accessors for the com.seldelor.*** settings, read from the system
 * properties after the properties file has been loaded into them.
 */
public class Props extends Observable {
    /**
     * Set by the constructor, so it holds the name of the file that was loaded into the system
     * properties; getHome and setAndSaveProps build their paths from it.
     */
    protected static String fileName_;
    protected static String testProperty_;
    protected static String home_;
    /**
     * Creating the single instance during class initialization loads the properties file before
     * any later static initializer runs. defaultAgentTimeout_ further down depends on this order.
     */
    protected static Props props_ = new Props();
    
    /**
     * @param fileName the collation.properties file name
     * @param testProperty a property that we don't ever expect to ever be null
     */
    protected Props(String fileName, String testProperty)
    {
      // The statics are assigned before verifyPropertyFileLoad runs because that method reads both
      // of them.
      fileName_ = fileName;
      testProperty_ = testProperty;
      verifyPropertyFileLoad();
    }
    /**
     * Assume properties file name and test property.
     */
    protected Props()
    {
       // With these defaults the file is <home>/etc/collation.properties, and it is loaded only
       // when com.seldelor.version is not already a system property.
       this("collation.properties", "com.seldelor.version"); 
    }
    
    /**
     * @param name of the property
     * @param defaultValue to apply if null is found
     * @return the property value
     */
    public static String getStringProperty(String name, String defaultValue)
    {
        // Every accessor reads the JVM system properties, never the file directly. After the
        // initial load, a value set with -D or System.setProperty takes effect at once.
        String value = System.getProperty(name);
        if(value != null) {
            // Surrounding whitespace is removed, so a value that is only blanks is treated like a
            // missing one and gets the default.
            value = value.trim();
            if(value.length() > 0) {
                return value;
            }
        }
        return defaultValue;
    }
    /**
     * @param name of the property
     * @return the property value (no default if null)
     */
    public static String getStringProperty(String name) {
    	// Returns null, not an empty string, when the property is unset or blank.
    	return getStringProperty(name, null);
    }
    /**
     * @param name
     * @param defaultValue
     * @return integer value of the named property.
     */
    public static int getIntProperty(String name, int defaultValue) {
    	// The value has already been trimmed, so " 42 " parses as 42.
    	String value = getStringProperty(name);
    	if(value != null) {
    		// A value that is not a decimal int, such as "10s" or "3000000000", throws
    		// NumberFormatException instead of falling back to the default.
    		return Integer.parseInt(value);
    	}
    	return defaultValue;
    }
    /**
     * @param name
     * @return integer value of the named property  (0 if null)
     */
    public static int getIntProperty(String name) {
    	// Unset or blank gives 0. Callers cannot tell "set to 0" apart from "not set".
    	return getIntProperty(name, 0);
    	
    }
    /**
     * @param name
     * @param defaultValue
     * @return long value of the named property
     */
    public static long getLongProperty(String name, long defaultValue) {
    	String value = getStringProperty(name);
    	if(value != null) {
    		// A value that is not numeric throws NumberFormatException instead of falling back to
    		// the default.
    		return Long.parseLong(value);
    	}
    	return defaultValue;
    }
    /**
     * @param name
     * @return long value of the named property
     */
    public static long getLongProperty(String name) {
    	return getLongProperty(name, 0);
    }
    /**
     * @param name
     * @param defaultValue
     * @return boolean value of the named property
     */
    public static boolean getBooleanProperty(String name, boolean defaultValue) {
    	// Only a set, non-blank value is compared. An absent property yields defaultValue.
    	String value = getStringProperty(name);
    	if(value != null) {
    		// Any value other than "true" (in any case) gives false, even when the default is
    		// true. For example, "yes" and "1" both read as false.
    		return value.equalsIgnoreCase("true");
    	}
    	return defaultValue;
    }
    /**
     * @param name
     * @return boolean value of the named property (false if null)
     */
    public static boolean getBooleanProperty(String name) {
    	return getBooleanProperty(name, false);
    	
    }
    /** 
     * Verify that the property file can be loaded by looking for a property that
     * is expected to exist.
     */
    protected void verifyPropertyFileLoad() {
      // The file is loaded only when the test property is missing. If the JVM already carries it,
      // for example through -D options, the file is not read at all.
      if(System.getProperty(testProperty_) == null) {
          String file = null;
          try {
            // The path comes from getHome(), which may search the class path to find the
            // installation.
            file = getHome() + "/etc/" + fileName_;
            // Properties.load adds the file's entries to the system properties and replaces any
            // system property with the same key.
            System.getProperties().load(new FileInputStream(file));
          } catch(IOException ioe) {
              // A missing or unreadable file surfaces only as an AssertionError when assertions
              // are enabled. Otherwise loading continues without the file.
              assert(false);
          }
      }
    }
    /**
     * @return the home directory of the installation
     */
    public static String getHome() { 
       // The home directory is resolved once and cached for later calls.
       if(home_ == null) {
          // An explicit com.seldelor.home system property always wins over the class-path search
          // below.
          home_ = System.getProperty("com.seldelor.home"); 
          if(home_ == null) {
            try {
              StringBuffer buf = new StringBuffer();
              // The resource name of this class is built so the class loader can report which jar
              // or directory it came from, for example "com/seldelor/platform/util/Props.class".
              buf.append(Props.class.getName().replace('.','/'));
              buf.append(".class");
              URL url =  Props.class.getClassLoader().getResource(buf.toString());
              // For a class inside a jar, the path of the jar: URL still starts with the inner
              // file URL. Example:
              // "file:/opt/cmdb/lib/api-dep.jar!/com/seldelor/platform/util/Props.class".
              String path = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
              String temp = null;
              final String jar = "/lib/api-dep.jar"; 
              // The installation root is whatever precedes /lib/api-dep.jar. In the example above
              // it is "file:/opt/cmdb".
              int end = path.indexOf(jar);
              if(end >=0) {
                  temp = path.substring(0, end); 
              }
              final String prefix = "file:";
              // The "file:" scheme is stripped, which leaves "/opt/cmdb".
              if(temp != null && temp.startsWith(prefix)) {
                  temp = temp.substring(prefix.length());
              }
              // A candidate is accepted only if the directory exists and contains etc/<fileName_>.
              // Otherwise home_ stays unset.
              if(temp != null) {
                 File f = new File(temp);
                 if(!f.exists()) {
                    temp = null;
                 }
                 // When temp was cleared just above, this path starts with the literal text
                 // "null", so the check below fails as well and temp stays null.
                 f = new File(temp + "/etc/" + Props.fileName_);
                 if(!f.exists()) {
                     temp = null;
                 }
              } 
              if(temp != null) {
                 home_ = temp; 
                 // The discovered home is published as a system property, so later lookups and
                 // other components see the same value.
                 System.setProperty("com.seldelor.home", home_);
              }
            } catch(Throwable t) {
            	// Any failure during the search, such as a null resource URL, is printed to stderr
            	// and leaves home_ null.
            	System.err.println(t);
            }
          }
       }
       // Callers cannot rely on this check because assertions are usually disabled. A null home
       // makes the derived paths begin with "null/".
       assert(home_ != null);
       return home_; 
    }

    public static String getCMDBMode() {
        return getStringProperty("com.seldelor.cmdbmode");
    }

    public static boolean getShadowExportUsesSemaphore() {
        return getBooleanProperty("com.seldelor.shadowExportUsesSemaphore", true);
    }
    
    /**
     * @return the ssl passphrase
     */
    public static String getSslPassphrase() {
		return getStringProperty("com.seldelor.sslpassphrase");
	}
	/**
     * @return the version
     */
    public static String getVersion() {
		return getStringProperty("com.seldelor.version");
	}
    /**
     * @return the build number. 
     */
    public static String getBuildNumber() {
        return getStringProperty("com.seldelor.buildnumber");
    }

    public static boolean getIgnorePropertyScopes() {
        return getBooleanProperty("com.seldelor.ignorepropertyscopes", false);
    }
    /**
     * @return the database driver (<i>e.g.</i>, com.mysql.jdbc.Driver)
     */
    public static String getDbDriver() {
        return getStringProperty("com.seldelor.db.driver");
    }

    /**
     * @return the database URL (<i>e.g.</i>, jdbc:mysql://localhost/collation)
     */
    public static String getDbUrl() {
        return getStringProperty("com.seldelor.db.url");
    }

    /**
     * @return the database user (<i>e.g.</i>, collation)
     */
    public static String getDbUser() {
        return getStringProperty("com.seldelor.db.user");
    }
                
    /**
     * @return the database user password
     */
    public static String getDbPassword() {
       // An encrypted value is tried first. If it is absent or cannot be decrypted, the stored
       // text is returned as it is.
       String pw = getEncryptedProp("com.seldelor.db.password");
       if(pw == null) {
    	   pw = getStringProperty("com.seldelor.db.password");
       }
       return pw;
    }

    /**
     * @return the archive database driver (<i>e.g.</i>, com.mysql.jdbc.Driver)
     */
    public static String getArchiveDbDriver() {
        return getStringProperty("com.seldelor.db.archive.driver");
    }

    /**
     * @return the archive database URL (<i>e.g.</i>, jdbc:mysql://localhost/collation)
     */
    public static String getArchiveDbUrl() {
        return getStringProperty("com.seldelor.db.archive.url");
    }

    /**
     * @return the archive database user (<i>e.g.</i>, collation)
     */
    public static String getArchiveDbUser() {
        return getStringProperty("com.seldelor.db.archive.user");
    }
                
    /**
     * @return the archive database user password
     */
    public static String getArchiveDbPassword() {
       // The same rule applies as for the main database password: decrypted value first, then the
       // raw property.
       String pw = getEncryptedProp("com.seldelor.db.archive.password");
       if(pw == null) {
    	   pw = getStringProperty("com.seldelor.db.archive.password");
       }
       return pw;
    }

    /**
     * @return the database local address
     */
    public static String getDbLocal() {
        return getStringProperty("com.seldelor.db.local");
    }

    /**
     * @return the database name
     */
    public static String getDbName() {
    // Requires com.seldelor.db.url to be set, because a null URL throws NullPointerException
    // here. The first matching substring wins, in the order mysql, db2, oracle, postgresql. The
    // match is case sensitive.
    if (getDbUrl().indexOf("mysql") != -1)
	return "mysql";
    else if (getDbUrl().indexOf("db2") != -1)
	return "db2";
    else if (getDbUrl().indexOf("oracle") != -1)
	return "oracle";
    else if (getDbUrl().indexOf("postgresql") != -1)
	return "postgresql";
    else return "unknown";
    }

   /**
     * @return the maximum number of database connections
     */
    public static int getMaxDbConnections() {
        return getIntProperty("com.seldelor.db.maxconnections");
    }
    
    /**
     * @return the number of buffers for postgresql
     */
    public static int getDbSharedBuffers() {
        return getIntProperty("com.seldelor.db.sharedbuffers");
    }
   /**
     * @return the port number the CMDB API listens to
     */
    public static int getApiPort() {
        return getIntProperty("com.seldelor.api.port");
    }

    /**
     * @return the ssl (HTTPS) port number the CMDB API listens to
     */
    public static int getApiSslPort() {
        return getIntProperty("com.seldelor.api.ssl.port");
    }

    /**
     * @return the port number the Web site listens to
     * (in case Web site is accessed on a different port than API)
     */
    public static int getWebPort() {
        return getIntProperty("com.seldelor.webport");
    }

    /**
     * @return the ssl (HTTPS) port number the Web site listens to
     * (in case Web site is accessed over SSL on a different port than API)
     */
    public static int getWebSslPort() {
        return getIntProperty("com.seldelor.websslport");
    }

    /**
     * @return the port number the communications server listens to
     */
    public static int getCommPort() {
        return getIntProperty("com.seldelor.commport");
    }

    /**
     * @return the ssl (HTTPS) port number the communications server listens to
     */
    public static int getCommSslPort() {
        return getIntProperty("com.seldelor.commsslport");
    }

    /**
     * @return the port number the RMI registry listens to
     */
    public static int getRmiPort() {
        return getIntProperty("com.seldelor.rmiport");
    }

    /**
     * @return the port number the JNDI server listens to
     */
    public static int getJndiPort() {
        return getIntProperty("com.seldelor.jndiport");
    }

    /**
     * @return the port number the Kodo topology manager listens to
     */
    public static int getKodoTopoMgrPort() {
        return getIntProperty("com.seldelor.kodo.topomgr.port");
    }

    /**
     * @return the port number the Kodo topology builder listens to
     */
    public static int getKodoTopoBuilderPort() {
        return getIntProperty("com.seldelor.kodo.topobuilder.port");
    }

    /**
     * @return the Kodo license key
     */
    public static String getKodoLicenseKey() {
        return getStringProperty("com.seldelor.kodo.LicenseKey");
    }

    /**
     * @return file name where JDO logging is directed
     */
    public static String getKodoLogFile() {
        return getStringProperty("com.seldelor.kodo.Logger");
    }

    /**
     * @return the minimum number of database pool connections
     */
    public static int getKodoMinPoolConnections() {
        return getIntProperty("com.seldelor.jdo.MinPool");
    }

   /**
     * @return the maximum number of database pool connections
     */
    public static int getKodoMaxPoolConnections() {
       return getIntProperty("com.seldelor.jdo.MaxPool");
    }

    /**
     * @return DetailsCacheSize (IPCInfo viewcache size)
     */

    public static int getDetailsCacheSize() {
            return getIntProperty("com.seldelor.cacheSize");
    }

    /**
     * @return DetailsTruncateSize (How much of the IPCInfo viewcache will load on startup) 
     */

    public static int getDetailsTruncateSize() {
            return getIntProperty("com.seldelor.cacheTruncateSize");
    }

   /**
     * @return if set to true, then turn on Kodo data cache
     */
    public static boolean getKodoDataCacheEnabled() {
        return getBooleanProperty("com.seldelor.kodo.DataCacheEnabled");
    }
    
     /**
     * @return if set then designated file contains the cache configuration 
     */
    public static String getKodoDataCacheProperties() {
        return getStringProperty("com.seldelor.kodo.DataCacheProperties");
    }

   /**
     * @return if set to true, then turn 64 bit optimaztions on
     */
    public static boolean get64BitMode() {
        return getBooleanProperty("com.seldelor.64bit");
    }

    /**
     * @return if set to true, then turn on socket tracing
     */
    public static boolean getDebugSocketsEnabled() {
        return getBooleanProperty("com.seldelor.debugsocketsenabled");
    }

   /**
     * @return the OptimizeIt home directory, or null when not set
     */
    public static String getOptimizeItDir() {
        return getStringProperty("com.seldelor.debug.optimizeitdir");
    }

    /**
     * @return the DEBUG log level for org.jboss
     */
    public static String getOrgJBOSSDebugLogLevel() {
        return getStringProperty("com.seldelor.debuglevel.org.jboss");
    }
    
    /**
     * @return the DEBUG log level for com.seldelor classes
     */
    public static String getComCollationDebugLogLevel() {
        return getStringProperty("com.seldelor.debuglevel.com.collation");
    }

    /**
     * @return the DEBUG log level for com.solarmetric classes
     */
    public static String getComSolarMetricDebugLogLevel() {
        return getStringProperty("com.seldelor.debuglevel.com.solarmetric");
    }

    /**
     * @return the DEBUG log level for org.apache classes
     */
    public static String getOrgApacheDebugLogLevel() {
       return getStringProperty("com.seldelor.debuglevel.org.apache");
    }
 
    /**
     * @return true if view cache optimization is enabled
     */
    public static boolean getViewCacheOptimizationEnabled() {
        return getBooleanProperty("com.seldelor.view.cache.optimization.enabled");
    }
    
    /**
     * @return true if view cache disk is enabled
     */
    public static boolean getViewCacheDisk() {
        return getBooleanProperty("com.seldelor.view.cache.disk");
    }
    
    /**
     * @return path to view cache disk
     */
    public static String getViewCacheDiskpath() {
        return getStringProperty("com.seldelor.view.cache.disk.path");
    }

    /**
     * @return the (system-wide) log level (DEBUG, INFO, ...)
     */
    public static String getLogLevel() {
        return getStringProperty("com.seldelor.log.level");
    }

    /**
     * @param classPathName (qualified class name)
     * @return the (class-specific) log level (DEBUG, INFO, ...)
     */
    public static String getClassLogLevel(String classPathName) {
        return getStringProperty("com.seldelor.log.level." + classPathName);
    }

    /**
     * @param vmName
     * @return vm log level
     */
    public static String getVMLogLevel(String vmName) {
        return getStringProperty("com.seldelor.log.level.vm." + vmName);
    }

    /**
     * @return the size that logs can grow before they are rolled over.
     */
    public static String getLogFileSize() {
        return getStringProperty("com.seldelor.log.filesize");
    }

    /**
     * @return the number or rollover logs.
     */
    public static int getLogFileCount() {
        return getIntProperty("com.seldelor.log.filecount");
    }

    /**
     * @return boolean indicating whether to split sensor/fingerprint assertion logs.
     */
    public static boolean getSplitDiscoverSensorLog() {
        return getBooleanProperty("com.seldelor.discover.engine.SplitSensorLog");
    }

    /**
     * @return the work item throttle (number of work items selected at one time)
     */
    public static int getDiscoverWorkItemThrottle() {
        return getIntProperty("com.seldelor.discover.engine.DiscoverWorkItemThrottle");
    }

    /**
     * @return num dwcount
     */
    public static int getDiscoverWorkerCount() {
        return getIntProperty("com.seldelor.discover.dwcount");
    }

    /**
     * @return the number of seed creator threads
     */
    public static int getSeedCreatorCount() {
        return getIntProperty("com.seldelor.discover.sccount");
    }
    
    /**
     * Defaults to 300000 when the property is unset.
     */
    public static int getSeedCreatorTimeout() {
    	String name = "com.seldelor.discover.SeedCreatorTimeout";
    	return getIntProperty(name , 300000);
    }

    /**
     * @return the number of agent selector threads
     */
    public static int getAgentSelectorCount() {
        return getIntProperty("com.seldelor.discover.ascount");
    }

    /**
     * @return number of topology pump (observer) threads
     * to build topology and produce events to state manager
     */
    public static int getTopoPumpCount() {
        return getIntProperty("com.seldelor.discover.observer.topopumpcount");
    }

    /**
     * @return topology pump inactivity timeout before
     * flush
     */
    public static int getTopoPumpTimeout() {
        return getIntProperty("com.seldelor.discover.observer.topopumptimeout");
    }

    /**
     * @return number of attempts to be made if there are concurrent db accesses
     */
    public static int getTopoPumpStorageAttempts() {
        return getIntProperty("com.seldelor.discover.observer.topopumpstorageattempts");
    }

    /**
     * @return strategy the topology pump uses on deadlock
     */
    public static String getTopopumpDeadlockStrategy() {
        return getStringProperty("com.seldelor.discover.observer.topopumpdeadlockstrategy");
    }

    /**
     * @return num ConcurrentStorageLowBackoff
     */
    public static int getConcurrentStorageLowBackoff() {
        return getIntProperty("com.seldelor.discover.observer.concurrentstoragelowbackoff");
    }

    /**
     * @return num ConcurrentStorageHighBackoff
     */
    public static int getConcurrentStorageHighBackoff() {
        return getIntProperty("com.seldelor.discover.observer.concurrentstoragehighbackoff");
    }

    /**
     * @return javaspace memory in megs
     */
    public static int getJavaSpaceMem() {
        return getIntProperty("com.seldelor.discover.javaspace.mem");
    }

    /**
     * @return server jvm arguments
     */
    public static String getServiceJvmArgs(String service) {
        String name = "com.seldelor." + service + ".jvmargs";
	return getStringProperty(name);
    }

    /**
     * @return vendor specific server jvm arguments
     */
    public static String getServiceJvmVendorArgs(String service, String vendor) {
        String name = "com.seldelor." + service + ".jvmargs." + vendor;
	return getStringProperty(name);
    }

    /**
     * @return port number for jmx service
     */
    public static int getServiceJvmPort(String service) {
        String name = "com.seldelor." + service + ".port";
	return getIntProperty(name);
    }

    /**
     * @return the number of minutes of ssh console idle time (0 for never)
     */
    public static int getAdminConsoleSessionTimeout() {
        return getIntProperty("com.seldelor.admin.console.timeout");
    }

    /**
     * @return list of discovered hosts to not reuse ssh sessions
     */
    public static String getSshSessionReuseSuppressList() {
        return getStringProperty("com.seldelor.SshSessionReuseSuppressList");
    }
    
    /**
     * Defaults to 420000 when the property is unset.
     */
    public static int getDiscoverEngineWatchDogTimeout() {
    	String name = "com.seldelor.discover.DiscoverEngineWatchDogTimeout";
    	return getIntProperty(name , 420000);
    }
    public static int getDefaultAgentTimeout() {
    	String name = "com.seldelor.discover.DefaultAgentTimeout";
    	return getIntProperty(name , 420000);
    }
    
    /**
     * This is read once at class initialization, after props_ has loaded the file. Later changes
     * to com.seldelor.discover.DefaultAgentTimeout do not affect it.
     */
    private static int defaultAgentTimeout_ = getDefaultAgentTimeout();
    /**
     * A per-agent key overrides the shared default. Example: for class a.b.PingAgent the key is
     * com.seldelor.discover.agent.PingAgent.timeout, and an unset key gives defaultAgentTimeout_.
     */
    public static int getAgentTimeout(Class agent) {
        if(agent == null) {
            return defaultAgentTimeout_;
        }
        String agentName = agent.getName();
        // Keeps only the simple class name. A class in the default package has no dot, so
        // lastIndexOf returns -1 and the whole name is kept.
        agentName = agentName.substring(agentName.lastIndexOf(".") + 1);
        String name = "com.seldelor.discover.agent." + agentName + ".timeout";
        return getIntProperty(name, defaultAgentTimeout_);
    }

    public static boolean getEnableCustomServerWindowsServices() {
        String name = "com.seldelor.discover.agent.CustomServer.WindowsServices";
        return getBooleanProperty(name);
    }

    public static int getSshSessionIdleTimeout() {
    	String name = "com.seldelor.SshSessionIdleTimeout";
    	return getIntProperty(name, 300000);
    }
    public static int getSshSessionCommandTimeout() {
    String name = "com.seldelor.SshSessionCommandTimeout";
    return getIntProperty(name, 240000);
    }
    public static int getWmiGetVersionTimeout() {
    String name = "com.seldelor.WmiGetVersionTimeout";
    return getIntProperty(name, 60000);
    }
    public static int getWmiInstallProviderTimeout() {
    String name = "com.seldelor.WmiInstallProviderTimeout";
    return getIntProperty(name, 240000);
    }
    public static int getWmiRestartTimeout() {
    String name = "com.seldelor.WmiRestartTimeout";
    return getIntProperty(name, 240000);
    }
    public static int getSshSessionInitTimeout() {
    String name = "com.seldelor.SshSessionInitTimeout";
    return getIntProperty(name, 240000);
    }
    public static int getSshSessionCopyTimeout() {
    String name = "com.seldelor.SshSessionCopyTimeout";
    return getIntProperty(name, 360000);
    }
    public static int getCiscoSshTimeout() {
        return getIntProperty("com.seldelor.CiscoSshTimeout");
    }
    public static int getMinFreeDiskSpaceMB() {
        String name = "com.seldelor.MinFreeDiskSpaceMB";
        return getIntProperty(name, 50);
    }
    /**
     * @return minimum free disk space for discovery in megs
     */
    public static int getDiscoveryMinFreeDiskSpaceMB() {
        String name = "com.seldelor.discover.processflowmgr.DiscoveryMinFreeDiskSpaceMB";
        return getIntProperty(name, 100);
    }
    /**
     * @return the pool size (in connections) for the telnet/shell session pool
     */
    public static int getTelnetSessionPoolSize() {
        String name = "com.seldelor.platform.session.TelnetSessionPoolSize";
        return getIntProperty(name, 10);
    }
    public static int getGatewaySessionPoolSize() {
        String name = "com.seldelor.platform.session.GatewayPoolSize";
        return getIntProperty(name, 10);
    }
    /**
     * @return pool size (in connections) for pool connections to 
     * the host
     */
    public static int getSessionPoolSize() {
        String name = "com.seldelor.platform.session.PoolSize";
        return getIntProperty(name, 1);
    }
    /**
     * @return times to try again
     */
    public static int getRegistryErrorTryCount() {
        String name = "com.seldelor.RegistryErrorTryCount";
        return getIntProperty(name, 1);
    }
    /**
     * @return times to try again on weird error
     */
    public static int getSshWeirdErrorTryCount() {
	String name = "com.seldelor.SshWeirdErrorTryCount";
	return getIntProperty(name, 1);
    }
    /**
     * @return ms to sleep before retrying ssh command
     */
    public static int getSshWeirdErrorRetrySleep() {
	String name = "com.seldelor.SshWeirdErrorRetrySleep";
	return getIntProperty(name, 1000);
    }
    /**
     * @return ms to keep retrying in cast of ssh command error
     */
    public static int getSshWeirdErrorRetryTimeout() {
	String name = "com.seldelor.SshWeirdErrorRetryTimeout";
	return getIntProperty(name, 60000);
    }
    /**
     * @return whether ssh input is logged, default false
     */
    public static boolean getSshLogInput() {
	return getBooleanProperty("com.seldelor.SshLogInput", false);
    }
    /**
     * @return boolean that controls whether private gateways are allowed
     */
    public static boolean getAllowPrivateGateways() {
	return getBooleanProperty("com.seldelor.AllowPrivateGateways");
    }
    
    /**
     * @return boolean that controls whether to create sys-to-sys dependency during gateway discovery.
     */
    public static boolean getSysToSysDependency() {
        return getBooleanProperty("com.seldelor.topobuilder.sys2sysdependency");
    }
    
    /**
     * @return boolean that controls whether to create sys-to-app dependency during gateway discovery.
     */
    public static boolean getSysToAppDependency() {
        return getBooleanProperty("com.seldelor.topobuilder.sys2appdependency");
    }
    
    /**
     * @return whether the state manager is enabled
     */
    public static boolean getStateManagerEnabled() {
	return getBooleanProperty("com.seldelor.securitymgr.license.StateManagerEnabled");
    }
    /**
     * @return windows forced server list
     */
    public static String getWindowsForcedServerList() {
	return getStringProperty("com.seldelor.platform.os.WindowsOs.forcedServerList");
    }
    /**
     * @return unix forced server list
     */
    public static String getUnixForcedServerList() {
	return getStringProperty("com.seldelor.platform.os.UnixOs.forcedServerList");
    }
    
    /**
     * @return open vms forced server list
     */
    public static String getOpenVmsForcedServerList() {
	return getStringProperty("com.seldelor.platform.os.OpenVmsOs.forcedServerList");
    }

    public static boolean getWindowsOsAutoDeploy() {
   	 return getBooleanProperty("com.seldelor.platform.os.WindowsOs.AutoDeploy");
    } 
    
    public static String getWindowsUnameList() {
    	// Defaults to the single string "windows;cygwin". It is returned unsplit, so callers do
    	// any parsing.
    	return getStringProperty("com.seldelor.platform.os.WindowsOs.UnameList", "windows;cygwin");
    }
    
    /**
     * @return listener connect timeout 
     */
    public static int getPortScannerTimeout() {
        return getIntProperty("com.seldelor.platform.util.PortScanner.timeout", 10000);
    }
    /**
     * @return listener connect tries
     */
    public static int getPortScannerNumAttempts() {
        return getIntProperty("com.seldelor.platform.util.PortScanner.numAttempts", 1);
    }
    public static int getSessionPortScannerTimeout() {
        return getIntProperty("com.seldelor.platform.util.PortScanner.sessionTimeout", 5000);
    }
    public static int getSessionPortScannerNumAttempts() {
        return getIntProperty("com.seldelor.platform.util.PortScanner.sessionNumAttempts", 2);
    }
    /**
     * @return connect timeout for connecting to agent
     */
    public static int getAnchorTimeout() {
        // Falls back to the cached default agent timeout, not to 0.
        return getIntProperty("com.seldelor.discover.agent.AnchorAgent", defaultAgentTimeout_);
    }
    /**
     * @return timeout for connecting to agent local to the anchor
     */
    public static int getLocalAnchorTimeout() {
       return getIntProperty("com.seldelor.discover.localanchor.timeout");
    }
    /**
     * @return location of trust store
     */
    public static String getPrivateTrustStore() {
	return getStringProperty("com.seldelor.security.privatetruststore");
    }
    /**
     * @return the discovery simulation mode, default "RD"
     */
    public static String getSimulatedDiscovery() {
	return getStringProperty("com.seldelor.discover.simulation.mode", "RD");
    }
    /**
     * @return boolean indicating whether to suppress storage of runtime processes.
     */
    public static boolean getSupressRuntimeProcessStorage() {
        return getBooleanProperty("com.seldelor.discover.supressruntimeprocs", false);
    }

    public static long getArtsDelay() {
    	return getLongProperty("com.seldelor.discover.artsdelay", 0);
    }

    /**
     * @return cdm dashboard timeout
     */
    public static int getCDMTimeout() {
    	return getIntProperty("com.seldelor.cdm.dashboard.timeout");
    }
    /**
     * @return cdm portal mode
     */
    public static String getCDMMode() {
    	return getStringProperty("com.seldelor.confignia.portal.mode");
    }

    public static boolean isCDMNavTreeEnabled(){
		 return getBooleanProperty("com.seldelor.cdm.navtree.enable", false);
    }
    /**
     * @return true if SLL Enabled for console
     */
    public static String getSslEnabledForConsle() {
    	return getStringProperty("com.seldelor.security.enablesslforconsole");
    }
    
    /**
     * @return internal password
     */
    public static String getInternalPassword() {
    	return getStringProperty("com.seldelor.security.internal");
    }
    
    /**
     * @return TCP port that JINI uses for unicast discovery, default is 4160
     */
    public static int getJiniUnicastDiscoveryPort() {
        return getIntProperty("com.seldelor.jini.unicastdiscoveryport", 4160);
    }
    
    /**
     * @return TCP port that JINI ActivationSystem (rmid) uses, default is 1098
     */
    public static int getJiniRmidPort() {
        return getIntProperty("com.seldelor.jini.rmidport", 1098);
    }

    /**
     * @return timeout in milliseconds for waiting for ActivationSystem (rmid) to be ready, default is 30000 (30 seconds)
     */
    public static long getJiniRmidTimeout() {
        return getLongProperty("com.seldelor.jini.rmidtimeout", 30000);
    }

    /**
     * @return timeout for waiting for Jini service to be found, default is 10
     */
    public static int getJiniServiceTimeout() {
        return getIntProperty("com.seldelor.jini.service.timeout", 10);
    }
    
    /**
     * @return number of retries for Jini services lookup, default 2.
     */
    public static int getJiniRetries() {
        return getIntProperty("com.seldelor.jini.service.retries", 2);
    }

    public static String getOracleAppRootDir() {
        return getStringProperty("com.seldelor.oracleapp.root.dir");
    }
    
    /**
     * @return isDynamicLoggingEnabled flag. 
     */
    public static boolean getIsDynamicLoggingEnabled() {
    	return getBooleanProperty("com.seldelor.deploy.dynamic.logging.enabled", false);
    }

    /**
     * @return a boolean that tells us whether or not WebSphere is supposed to optimize their performance
     */
    public static boolean getWebSpherePerformanceSetting() {
        return getBooleanProperty("com.seldelor.websphere.performance.setting", true);
    }

    /**
     * @return Hostname to be used in the RMI url. 
     */
    public static String getRmiHostName() {
        return getStringProperty("com.seldelor.clientproxy.rmi.server.hostname");
    }

    /**
     * @return Number of times to store discovery Run Information to Db.
     */
    public static int getNumberOfDiscoveryRunsToPersist() {
        return getIntProperty("com.seldelor.number.persist.discovery.run");
    }

    /**
     * @return Time in milliseconds dictating when to Save events Data to Db.
     */
    public static int getIntervalToPersistStateEvents() {
        return getIntProperty("com.seldelor.persist.state.events.time");
    }
    
    /**
     * @return Directory to store serialized event files for sync and event data
     * persistence of ClientProxy.
     */
    public static String getDirectoryToStoreEvents() {
        return getStringProperty("com.seldelor.location.to.serialize.event.files");
    }

    /**
     * @return Number of events client receives per request to the Proxy.
     */
    public static int getNumberOfEventsPerPoll() {
        return getIntProperty("com.seldelor.clientProxy.events.per.request");
    }
    
    /**
     * @return number of minutes the Proxy should shutdown after the last
     * client poll to it.
     */
    public static int getClientProxyIdleTimeOutMins() {
        return getIntProperty("com.seldelor.clientProxy.idle.timeout.mins");
    }

    /**
     * @return number of minutes between the last client poll to 
     * ClientProxy after which it is assumed the client has died.
     */
    public static int getClientProxyHeartbeatTimeoutMins() {
        return getIntProperty("com.seldelor.clientProxy.heartbeat.timeout.mins");
    }

    /**
     * @return number of minutes after which Proxy should check for 
     * the last execution of heart beat.
     */
    public static int getClientProxyTimeoutCheckIntervalMins() {
        return getIntProperty("com.seldelor.clientProxy.timeout.check.interval.mins");
    }
    
    /**
     * @return if set, then SimpleLogger will write to std out.
     */
    public static boolean shouldSimpleLoggerWriteToStdOut() {
    	return getBooleanProperty("com.seldelor.SimpleLogger.write.to.stdout");
    }
    
    /**
     * @return default directory for export
     */
    public static String getExportDir() {
    	return getStringProperty("com.seldelor.export.dir");
    }
    
    /**
     * @return jboss version (can be null)
     */
    public static String getJbossVersion() {
    	return getStringProperty("com.seldelor.jboss.version");
    }

    /**
     * @return gigaspaces version (can be null)
     */
    public static String getGigaSpacesVersion() {
    	return getStringProperty("com.seldelor.gigaspaces.version");
    }
    
    /**
     * @return adventnet version (can be null)
     */
    public static String getAdventNetVersion() {
    	return getStringProperty("com.seldelor.adventnet.version");
    }
    
    /**
     * @return postgresql version (can be null)
     */
    public static String getPostgresqlVersion() {
    	return getStringProperty("com.seldelor.postgresql.version");
    }
    
    /**
     * @return confignia title (can be null)
     */
    public static String getConfigniaTitle() {
    	return getStringProperty("com.seldelor.confignia.title");
    }

    /**
     * @return confignia vendor (can be null)
     */
    public static String getConfigniaVendor() {
    	return getStringProperty("com.seldelor.confignia.vendor");
    }

    /**
     * @return value indicating whether details cache should be done during startup or not.
     */
    public static boolean getShouldDetailsCacheBeDoneDuringStartup() {
    	return getBooleanProperty("com.seldelor.cache.during.startup");
    }
    
    /**
     * @return remote http port number if populated
     */
    public static String getRemoteHttpPortNumber() {
    	return getStringProperty("com.seldelor.remote.http.port");
    }
    
    /**
     * @return initial heap size used by the gui to launch the cdm client side jvm
     */
    public static String getGuiInitialHeap() {
    	return getStringProperty("com.seldelor.gui.initial.heap.size");
    }

    /**
     * @return max heap size used by the gui to launch the cdm client side jvm
     */
    public static String getGuiMaxHeap() {
    	return getStringProperty("com.seldelor.gui.max.heap.size");
    }

    /**
     * @return additional jvm params used by the gui to launch the cdm client side jvm
     */
    public static String getGuiAdditionalJVMParams() {
    	return getStringProperty("com.seldelor.gui.additional.jvmparams");
    }

    /**
     * @return change event damping interval in secs
     */
    public static int getChangeEventDampingIntervalSecs() {
    	return getIntProperty("com.seldelor.change.event.damping.interval.secs");
    }
    
    /**
     * @return iPlanet content signature capture flag; if the property is not set, defaults to true
     */
    public static boolean getIPlanetContentSignatureCapture() {
        return getBooleanProperty("com.seldelor.iplanet.content.signature.capture", true);
    }

    /**
     * @return LDAP hostname
     */
    public static String getLdapHostName() {
        return getStringProperty("com.seldelor.security.auth.ldapHostName");
    }
    
    /**
     * @return LDAP port number
     */
    public static String getLdapPortNumber() {
        return getStringProperty("com.seldelor.security.auth.ldapPortNumber");
    }
    
    /**
     * @return LDAP SSL port number
     */
    public static String getLdapSSLPortNumber() {
        return getStringProperty("com.seldelor.security.auth.ldapSSLPortNumber");
    }

    /**
     * @return LDAP JSSSE keystore location
     */
    public static String getLdapClientKeyStoreLocation() {
        return getStringProperty("com.seldelor.security.auth.ldapClientKeyStore");
    }

    /**
     * @return LDAP JSSE keystore passphrase
     */
    public static String getLdapClientKeyStorePassphrase() {
        return getStringProperty("com.seldelor.security.auth.ldapClientKeyStorePassphrase");
    }

    /**
     * @return LDAP JSSSE truststore location
     */
    public static String getLdapClientTrustStoreLocation() {
        return getStringProperty("com.seldelor.security.auth.ldapClientTrustStore");
    }

    /**
     * @return LDAP JSSE truststore passphrase
     */
    public static String getLdapClientTrustStorePassphrase() {
        return getStringProperty("com.seldelor.security.auth.ldapClientTrustStorePassphrase");
    }

    /**
     * @return LDAP timeout, 0 if not set
     */
    public static int getLdapTimeout() {
        return getIntProperty("com.seldelor.security.auth.ldapTimeout");
    }

    /**
     * @return LDAP number of retries, 0 if not set
     */
    public static int getLdapNumRetries() {
        return getIntProperty("com.seldelor.security.auth.ldapNumRetries");
    }

    /**
     * @return LDAP bindDN
     */
    public static String getLdapBindDN() {
        return getStringProperty("com.seldelor.security.auth.ldapBindDN");
    }

    /**
     * @return LDAP bind password
     */
    public static String getLdapBindPassword() {
       // If no encrypted value is readable, the plain value is read and then written back to the
       // file in encrypted form, so later calls find the encrypted one.
       String pw = getEncryptedProp("com.seldelor.security.auth.ldapBindPassword");
       if(pw == null) {
    	   pw = getStringProperty("com.seldelor.security.auth.ldapBindPassword");
    	   // Re-encryption is best effort, and any failure is ignored. When the property is unset,
    	   // pw is null, setEncryptedProp rejects it, and null is returned.
    	   try {
    		   setEncryptedProp("com.seldelor.security.auth.ldapBindPassword", pw);
    	   } catch(Exception le) { }
       }
       return pw;
    }

    /**
     * @return LDAP baseDN
     */
    public static String getLdapBaseDN() {
        return getStringProperty("com.seldelor.security.auth.ldapBaseDN");
    }

    /**
     * @return LDAP SSL enabled flag, default is false
     */
    public static boolean getLdapUseSSL() {
        return getBooleanProperty("com.seldelor.security.auth.ldapUseSSL");
    }

    /**
     * @return LDAP Authentication enabled flag, default is false
     */
    public static boolean getLdapAuthenticationEnabled() {
        return getBooleanProperty("com.seldelor.security.auth.ldapAuthenticationEnabled");
    }

    /**
     * @return LDAP user objectClass to use when searching for user suggestions
     */
    public static String getLdapUserObjectClass() {
        return getStringProperty("com.seldelor.security.auth.ldapUserObjectClass");
    }

    /**
     * @return The LDAP attribute to search for a user's unique ID
     * against the uid defined in the tokenizer or used after a
     * non-wildcard user suggestion search
     */
    public static String getLdapUIDNamingAttribute() {
        return getStringProperty("com.seldelor.security.auth.ldapUIDNamingAttribute");
    }
    
    /**
     * @return The LDAP attribute to search for a user's email address
     * User for autocomplete for recipients
     */
    public static String getLdapUserEmailAttribute() {
        return getStringProperty("com.seldelor.security.auth.ldapUserEmailAttribute");
    }

    /**
     * @return The LDAP group objectClass to search for membership for a user suggestion
     */
    public static String getLdapGroupObjectClass() {
        return getStringProperty("com.seldelor.security.auth.ldapGroupObjectClass");
    }

    /**
     * @return User attribute used to look up a user's group
     */
    public static String getLdapGroupNamingAttribute() {
        return getStringProperty("com.seldelor.security.auth.ldapGroupNamingAttribute");
    }

    /**
     * @return User attribute mapping into the group's membership list
     */
    public static String getLdapGroupMemberAttribute() {
        return getStringProperty("com.seldelor.security.auth.ldapGroupMemberAttribute");
    }

    /**
     * @return User session timeout value, default is 240
     */
    public static int getUserSessionTimeout() {
        return getIntProperty("com.seldelor.security.auth.userSessionTimeout", 240);
    }

    /**
     * Get the results limit
     * @return limit default of 100
     */
    public static int getSearchResultLimit() {
        return getIntProperty("com.seldelor.security.auth.searchResultLimit", 100);
    }

    /**
     * Get the lookup string value for notes ini
     * @return String default null
     */
    public static String getDominoNotesIniKeyStrings() {
        return getStringProperty("com.seldelor.domino.notes.ini.lookup.strings");
    }

    /**
     * Gets the number of threads per pool
     * @return number of threads, 0 if not set.
     */
    public static int getNumberOfThreadsPerPoolForChangeManager() {
        return getIntProperty("com.seldelor.changemgr.threadpool.size");
    }

    /**
     * @return purgeUnknownServers
     */
    public static boolean getPurgeUnknownServers() {
    	return getBooleanProperty("com.seldelor.topobuilder.purgeunknownservers");
    }
    
    /**
     * This indicates the number of times to retry when a fault occurs.
     * @return number of retries to attempt when a fault occurs. 
     */
    public static int getChangeMgrFaultRetries() {
        return getIntProperty("com.seldelor.changemgr.fault.retries");
    }
    
    /*
     * @return whether extended oracle discovery is enabled or not
     * Default value is "N"
     */
    public static boolean getExtendedStatus() {
       String name = "com.seldelor.discovery.oracle.extended";
       // Only "Y" or "y" enables this. Unset, or any other value, means false.
       return "Y".equalsIgnoreCase(getStringProperty(name));
    }
    
    /*
     * @return table limit for oracle discovery
     * Default value is 1000
     */
    public static int getTableLimit() {
       return getIntProperty("com.seldelor.discovery.oracle.tablelimit", 1000);
    }
    
    /*
     * @return Discovery Mode for oracle 
     */
    public static String getDiscoveryMode() {
       return getStringProperty("com.seldelor.discovery.oracle.mode");
    }
    
    /**
     * @return boolean that controls where system errors are written to the view
     */
    public static boolean showSystemErrors() {
	return getBooleanProperty("com.seldelor.show.system.errors");
    }
    
	/**
	 * @return should IP lookups be disabled
	 */
	public static boolean getDisableNameLookups() {
		return getBooleanProperty("com.seldelor.platform.os.disableDNSLookups");
	}

    /**
     * @return indicates whether we want to disable host name lookups for remote boxes
     */
    public static boolean getDisableRemoteHostNameLookups() {
        return getBooleanProperty("com.seldelor.platform.os.disableRemoteHostDNSLookups", false);
    }

	/*
	 * @return String indicating the time to live of DNS Lookups for
	 * Successful lookups
	 */
	public static String getSuccessfulNameLookupsCacheTTL() {
		// Returned as text. Callers convert the value themselves.
		return getStringProperty("com.seldelor.platform.os.cacheTTLSuccessfulNameLookups", "60");
	}

	/*
	 * @return String indicating the time to live of DNS Lookups for
	 * Unsuccessful lookups
	 */
	public static String getUnsuccessfulNameLookupsCacheTTL() {
		return getStringProperty("com.seldelor.platform.os.cacheTTLUnsuccessfulNameLookups", "60");
	}
	
    /**
     * @return name of the Temporary directory where copy cache will be used
     */
    public static String getCopyCacheLocation() {
    	return getStringProperty("com.seldelor.platform.os.copyCacheLocation", "/tmp/collation/copyCache");
    }

	/**
	* @return The location for the User Audit log
	* should be supported for windows and unix
    */
	public static String getUserAuditLogLocation() {
		return getStringProperty("com.seldelor.userauditlog.location", "log/");
	}

	/**
	* @return The filename of the User Audit log
    */
	public static String getUserAuditLogFileName() {
		return getStringProperty("com.seldelor.userauditlog.filename", "login.log");
	}

	/**
	* @return The location for the UserMgm Audit log
	* should be supported for windows and unix
    */
	public static String getUserMgmtAuditLogLocation() {
		return getStringProperty("com.seldelor.usermgmtauditlog.location", "log/");
	}

	/**
	* @return The filename of the UserMgmt Audit log
    */
	public static String getUserMgmtAuditLogFileName() {
		return getStringProperty("com.seldelor.usermgmtauditlog.filename", "users.log");
	}

    /**
     * @return The location for the Authorization Audit log
     * Should be supported for windows and unix
     */
    public static String getAuthorizationAuditLogLocation() {
        return getStringProperty("com.seldelor.authorizationauditlog.location", "log/");
    }

    /**
     * @return The filename of the Authorization Audit log
     */
    public static String getAuthorizationAuditLogFileName() {
        return getStringProperty("com.seldelor.authorizationauditlog.filename", "authorization.log");
    }

	/**
	 * @return standardization failure log
	 */
	public static String getStandardizationFailureLog() {
		return getStringProperty("com.seldelor.standardization.failureLog");
	}
	
	/**
	 * @return should rulesets be logged
	 */
	public static boolean getStandardizationLogRuleSets() {
		return getBooleanProperty("com.seldelor.standardization.logRuleSets", false);
	}

	/**
	 * @return should standardization be verbose
	 */
	public static boolean getStandardizationVerbose() {
		return getBooleanProperty("com.seldelor.standardization.verbose", false);
	}
	
	/**
	 * @return should standardization onPersist be disabled
	 */
	public static boolean getStandardizationDisableOnPersistObject() {
	    return getBooleanProperty("com.seldelor.standardization.disable.persistObject", false);
	}
	
	/**
	 * @return should standardization execution from APIs be disabled
	 */
	public static boolean getStandardizationDisableAPIs() {
	    return getBooleanProperty("com.seldelor.standardization.disable.APIs", false);
	}
	
    /**
     * @return base backoff time for IP throttling in milliseconds
     */
    public static int getTopoPumpBackoffBase() {
        return getIntProperty("com.seldelor.discover.observer.topopumpBackoffBase");
    }

    /**
     * @return backoff time increment for IP throttling in milliseconds
     */
    public static int getTopoPumpBackoffDelta() {
        return getIntProperty("com.seldelor.discover.observer.topopumpBackoffDelta");
    }    
   
    public static boolean getJMXConnectionUseFQDN() {
        return getBooleanProperty("com.seldelor.jmx.connection.useFQDN", false);
    }
    
	public static String getOracleAppDescriptorDefaultLocation() {
		return getStringProperty("com.seldelor.oracle.app.descriptor.default.location");
	}
	
    /**
     * @return boolean indicating whether to enable security check on topology modification
     */
    public static boolean getTopomgrSecurityCheck() {
        return getBooleanProperty("com.seldelor.topomgr.securityCheck", true);
    }

    /**
     * @return boolean indicating whether to generate change events for topology modification
     */
    public static boolean getTopomgrChangeEvents() {
        return getBooleanProperty("com.seldelor.topomgr.changeEvents", true);
    }

    /**
     * @return boolean indicating whether to enable guid aliasing for new topology entities
     */
    public static boolean getTopomgrGuidAliasing() {
        return getBooleanProperty("com.seldelor.topomgr.guidAliasing", true);
    }
    
	/**
     * @return boolean that tells if data level security should be used in the application or not
     */
    public static boolean getDataLevelSecurityEnabled() {
		return getBooleanProperty("com.seldelor.security.enabledatalevelsecurity", true);
    }
	
	/**
     * @return name of the UserManagement module
     */
    public static String getUserManagementModule() {
    	return getStringProperty("com.seldelor.security.usermanagementmodule");
    }
    
    /**
     * @return the host address of the websphere application server
     */
    public static String getWASHost() {
        return getStringProperty("com.seldelor.security.auth.websphereHost");
    }
    
    /**
     * @return the port number for communicating with the websphere application server
     */
    public static String getWASPort() {
        return getStringProperty("com.seldelor.security.auth.webspherePort");
    }
    
    /**
     * @return username which will be used by CDM to authenticated against WebSphere
     */
    public static String getVMMAdminUsername() {
        return getStringProperty("com.seldelor.security.auth.VMMAdminUsername");
    }
    
    /**
     * @return password which will be used by CDM to authenticate the VMMAdmin username against WebSphere
     */
    public static String getVMMAdminPassword() {
       // Same pattern as the LDAP bind password: a plain value found here is re-encrypted into the
       // file on first read, and failures are ignored.
       String pw = getEncryptedProp("com.seldelor.security.auth.VMMAdminPassword");
       if(pw == null) {
    	   pw = getStringProperty("com.seldelor.security.auth.VMMAdminPassword");
    	   try {
    		   setEncryptedProp("com.seldelor.security.auth.VMMAdminPassword", pw);
    	   } catch(Exception le) { }
       }
       return pw;
    }
    
    /**
     * @return The basedn for the VMM user search. If set user structures are not in base container, this property need to set (specially AS400). 
     */
    public static String getVMMUserSearchBase() {
        return getStringProperty("com.seldelor.security.auth.VMMUserSearchBase");
    }
    
    /**
     * @return The basedn for the VMM group search. If set, group structure are not in base container, this property need to set (specially AS400). 
     */
    public static String getVMMGroupSearchBase() {
        return getStringProperty("com.seldelor.security.auth.VMMGroupSearchBase");
    }
    
    /**
     * @return String, which is the optional trust keystore for the embedded VMM. 
     */
    public static String getESSClientTrustStore() {
        return getStringProperty("com.seldelor.security.auth.ESSClientTrustStore");
    }
    
    /**
     * @return The password for optional trust keystore for the embedded VMM. 
     */
    public static String getESSClientTrustPwd() {
       // Same pattern as the LDAP bind password: a plain value is re-encrypted into the file on
       // first read, and failures are ignored.
       String pw = getEncryptedProp("com.seldelor.security.auth.ESSClientTrustPwd");
       if(pw == null) {
    	   pw = getStringProperty("com.seldelor.security.auth.ESSClientTrustPwd");
    	   try {
    		   setEncryptedProp("com.seldelor.security.auth.ESSClientTrustPwd", pw);
    	   } catch(Exception le) { }
       }
       return pw;
    }
    
    /**
     * @return true if Java policy files are maintained over updates and data level security user and roles update operations
     */
    public static boolean getMaintainPolicyFiles() {
    	return getBooleanProperty("com.seldelor.security.authz.maintainPolicyFiles", false);
    }
    
    /**
     * @return boolean indicating whether to enable optimistic transaction
     * for topology modifications involving links.
     */
    public static boolean getTopomgrOptimisticTransaction() {
        return getBooleanProperty("com.seldelor.topomgr.optimisticTransaction", true);
    }
    
    /**
     * @return lock manager that is used by topology manager
     */
    public static String getTopomgrLockManager() {
        return getStringProperty("com.seldelor.topomgr.lockManager");
    }
    
    /**
     * @return read lock level at which topology manager acquires lock
     */
    public static String getTopomgrReadLockLevel() {
        return getStringProperty("com.seldelor.topomgr.readLockLevel");
    }
    
    /**
     * @return write lock level at which topology manager acquires lock
     */
    public static String getTopomgrWriteLockLevel() {
        return getStringProperty("com.seldelor.topomgr.writeLockLevel");
    }
    
    /**
     * @return maximum time to wait for a lock object
     */
    public static String getTopomgrLockTimeout() {
        return getStringProperty("com.seldelor.topomgr.lockTimeout");
    }
    
    /**
     * @return isolation level for database transaction
     */
    public static String getTopomgrIsolationLevel() {
        return getStringProperty("com.seldelor.topomgr.isolationLevel");
    }
    
    /**
     * @return boolean that indicate whether or not to delay
     * starting of database transaction during topology modification
     */
    public static boolean getTopomgrDelayTransactionStart() {
        return getBooleanProperty("com.seldelor.topomgr.delayTransactionStart", true);
    }
    
    /**
     * @return boolean indicating whether explicit relationship will be generated
     * for new relationship during modification of topology
     */
    public static boolean getTopomgrGenerateExplicitRelationship() {
        return getBooleanProperty("com.seldelor.topomgr.generateExplicitRelationship", true);
    }
    
    /**
     * @return boolean indicating whether to include ip debugging info.
     */
    public static boolean getPlatformIpExtraDebugging() {
        return getBooleanProperty("com.seldelor.platform.ip.ExtraDebugging", false);
    }
    
    /**
     * @return boolean indicating whether to include logger debugging info.
     */
    public static boolean getPlatformLoggerExtraDebugging() {
        return getBooleanProperty("com.seldelor.platform.logger.ExtraDebugging", false);
    }
    
    /**
     * @return boolean indicating whether long lines are never OK.
     */
    public static boolean getLongLinesAreNeverOK() {
        return getBooleanProperty("com.seldelor.platform.session.LongLinesAreNeverOK", false);
    }
    /**
     * @return name of ping agent ports 
     */
    public static String getPingAgentPorts() {
	return getStringProperty("com.seldelor.pingagent.ports");
    }
    
    /**
     * @return boolean indicating whether this is a CD2 install or not.
     */
    public static boolean getCD2Install() {
    	return getBooleanProperty("com.seldelor.CD2install", false);
    }

    /**
    * @return is domain reporting in PDF enabled ? this report is disabled by default.
    */
    public static boolean isDomainPDFReportEnabled() {
        return getBooleanProperty("com.seldelor.domain.pdfreport.enabled", false);
    }
    
    /**
     * Provides the time interval for checking all the pending requests for timeouts.
     * The default interval is 1
     * @return static int 
     */
    public static int getSemaphoreTimeoutInterval() {
    	return getIntProperty("com.seldelor.semaphore.timeoutchecker.interval", 1);
    }
    
    /**
     * @return the log file
     */
    public static String getLogFile() {
      return getStringProperty("com.seldelor.LogFile");
    }

    /**
     * @return property file name
     */
    public static String getPropsFileName() {
        // A fresh String copy of the file name is returned.
        return new String(Props.fileName_);
    }

    /**
     * @return EJB Host Name
     */
    public static String getEjbHost() {
        return getStringProperty("com.ibm.cdb.api.ejb.host", "localhost");
    }

    /**
     * @return EJB Port Number
     */
    public static int getEjbPort() {
        return getIntProperty("com.ibm.cdb.api.ejb.port", 9531);
    }

    /**
     * @return EJB Certificate Path
     */
    public static String getEjbCertificate() {
        // The default is computed from getHome() on every call, even when the property is set.
        return getStringProperty("com.ibm.cdb.api.ejb.certificate", 
                getHome() + "/etc/jssecacerts.cert");
    }

    /**
     * @return true if the os name contains "Windows" (case sensitive)
     */
    public static boolean isWindows() {
    // os.name is always set by the JVM. The comparison is case sensitive.
    String name = System.getProperty("os.name");
   	if (name.indexOf("Windows") != -1) return true;
    	return false;
    }

    /**
     * @return TomcatShutdownPort (used during upgrade)
     */
    public static String getTomcatShutdownPort() {
    	return getStringProperty("com.seldelor.tomcatshutdownport");
    }

    public static String getApplicationContextFile() {
        // Any mode other than "enterprise" (in any case), including an unset one, selects the
        // standard context file.
        if ("enterprise".equalsIgnoreCase(getCMDBMode())) {
            return "ecmdb-context.xml";
        }
        return "cmdb-context.xml";
    }
    
    /**
	 * @param defaultval value used when the property is not set
	 * @return the synchronizer chunk size for the events to fetch from the internet handler(API)
	 */
	 public static int getSyncImportChunkSize(int defaultval) {
			return getIntProperty("com.seldelor.synchronizer.SyncImportChunkSize", defaultval);
     }
	 
	 public static int getLocaleCacheSize() {
		 return getIntProperty("com.seldelor.LocaleCacheSize", 3);
	 }
	 
	 public static boolean getLocaleCoordinatorEnabled() {
		 return getBooleanProperty("com.seldelor.platform.util.LocaleCoordinator.enabled", true);
	 }

	 public static boolean getUnixUuencodeFileCapture() {
	     return getBooleanProperty("com.seldelor.platform.os.UnixOs.uuencodeFileCapture", true);
	 }

	/**
	 * @return long which indicates how long should we wait between polling of the system state.
	 */
	public static long getPingStateManagerInterval() {
    	return getLongProperty("com.seldelor.statemanager.ping.interval", 1000);
	}
	 
	public static int getPingBurstSize() {
		return getIntProperty("com.seldelor.ping.burstsize", 255);
	}
	
	public static boolean getEnableWorldTypeFont() {
	     return getBooleanProperty("com.seldelor.report.pdf.enableWorldTypeFont", false);
	}

	public static String getWorldTypeFontJar() {
	     return getStringProperty( "com.seldelor.report.pdf.WorldTypeFont",
	                                                               "tnr_s__b.jar");
	}

	public static String getWorldTypeFontJar_ja() {
	     return getStringProperty( "com.seldelor.report.pdf.WorldTypeFont_ja", 
	                                                            "tnr_j__b.jar");
	}

	public static String getWorldTypeFontJar_ko() {
	     return getStringProperty( "com.seldelor.report.pdf.WorldTypeFont_ko", 
	                                                            "tnr_k__b.jar");
	}

	public static String getWorldTypeFontJar_zh_CN() {
	     return getStringProperty( "com.seldelor.report.pdf.WorldTypeFont_zh_CN", 
	                                                            "tnr_s__b.jar");
	}

	public static String getWorldTypeFontJar_zh_TW() {
	     return getStringProperty( "com.seldelor.report.pdf.WorldTypeFont_zh_TW", 
	                                                            "tnr_tt_b.jar");
	}

     public static boolean getPhysicalTreeViewPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.treeview.physical.enabled", false);
     }
     public static boolean getComponentsTreeViewPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.treeview.components.enabled", false);
     }
     public static boolean getApplicationsTreeViewPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.treeview.application.enabled", false);
     }
     public static boolean getBizServiceTreeViewPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.treeview.bizservice.enabled", false);
     }
     
     public static boolean getApplicationInfrastructureTopologyPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.graph.appinfrastructure.enabled", false);
     }
     
     public static boolean getPhysicalInfrastructureTopologyPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.graph.physicalinfrastructure.enabled", false);
     }

     public static boolean getBizAppTopologyPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.graph.bizapp.enabled", false);
     }

     public static boolean getDefineApplicationTreeViewPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.treeview.define.application.enabled", false);
     }

     public static boolean getDefineBizServiceTreeViewPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.treeview.define.bizservice.enabled", false);
     }
     
     public static boolean getDefineAppserversTreeViewPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.treeview.define.appserver.enabled", false);
     }
     
     public static boolean getDefineAppserverClustersTreeViewPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.treeview.define.appserverclusters.enabled", false);
     }

     public static boolean getDefineAppserversHostsTreeViewPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.treeview.define.appserverhosts.enabled", false);
     }
     
     public static boolean getDefineAppservesClusterServicesHostsTreeViewPreBuildIntoCacheEnabled(){
    	 return getBooleanProperty("com.seldelor.view.prebuildcache.treeview.define.appserverclusterserviceshosts.enabled", false);
     }
     
    /**
     * @return sudo command
     */
    public static String getSudoCommand() {
    	return getStringProperty("com.seldelor.sudoCommand", "sudo");
    }
    
    /**
     * Use DESCrypt to encrypt a property's value and save it
     */
    public static void setEncryptedProp(String name, String value) throws IllegalArgumentException, IOException {
        // A null value is rejected before encryption. setAndSaveProps further requires that the
        // property already exists.
        if(value == null)
           throw new IllegalArgumentException("bad value: " + name);
        // The internal password property is the key, so values written here can be read back only
        // while that property is unchanged.
        String enc = new DESCrypt(Props.getInternalPassword()).encrypt(value);
        if(enc == null)
           throw new IllegalArgumentException("Unable to encrypt value for: " + name);
        // The encrypted text replaces the plain value both in the system properties and in the
        // file.
        setAndSaveProps(name, enc); 
    } 

    /**
     * Set a new value for the property and save the properties back.
     * The entire file is rewritten; the previous one is kept as a
     * ".backup" copy.
     */
    public static void setAndSaveProps(String name, String value) throws IllegalArgumentException, IOException {
        // The property must be named, non-blank and already present in the system properties. Only
        // existing keys can be updated, never added.
        if(name == null || name.trim().length() == 0)
           throw new IllegalArgumentException("bad name: " + name);
        if(value == null)
           throw new IllegalArgumentException("bad value: " + name);
        if(Props.getStringProperty(name) == null)
           throw new IllegalArgumentException("property not found: " + name); 
        // Rewrite the property file
        BufferedReader br = null; 
        String fname = null;
        File old = null;
        try {
           fname = getHome() + "/etc/" + fileName_;
           old = new File(fname);
           // The reader is opened before anything changes, so an unreadable file leaves both the
           // file and the system property untouched.
           br = new BufferedReader(new InputStreamReader(new FileInputStream(old)));
        } catch(FileNotFoundException fnf) {
            throw new IOException("file not readable: " + fname + ", " + fnf);
        }
        // Also set system property
        System.setProperty(name, value);
        boolean found = false;
        ArrayList list = new ArrayList();
        try {
          String line = null;
          do {
              line = br.readLine();          
              // Only the first line that begins with the name is rewritten. A longer key sharing
              // the same prefix that appears earlier would be matched instead.
              if(line != null && !found && line.startsWith(name)) {
                  int i = line.indexOf("="); 
                  // A line that begins with the name but has no "=" skips the add below, so it is
                  // left out of the rewritten file.
                  if(i == -1) 
                       continue;    
                  // Everything after the first "=" is replaced. Any spacing before "=" is kept,
                  // and any trailing comment on that line is lost.
                  line = line.substring(0, i) + "=" + value; 
                  found = true;
              }
              if(line != null)
                 list.add(line);
          } while(line != null);
          br.close();

        } catch(IOException ioe) {
            throw new IOException("file not readable: " + fname + ", " + ioe);
        }
        // Nothing has been written to disk yet, so the file is unchanged when this exception is
        // thrown.
        if(!found)
           throw new IllegalArgumentException("pattern not found: " + name); 
        
        // Backup last like props file 
        File backup = null;
        String bfile = getHome() + "/etc/" + fileName_ + ".backup";
        backup = new File(bfile);
        // Only one backup generation is kept: the previous backup is removed before the current
        // file becomes the new one.
        if(backup.exists())
            backup.delete();
        // The rename result is not checked. The original path is then reopened and truncated for
        // writing.
        old.renameTo(backup);
        BufferedWriter bw = null;
        try {
           // The new file is written in the platform default encoding, one entry per line, with
           // the platform line separator.
           bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(old)));
        } catch(FileNotFoundException fnf) {
            throw new IOException("file not readable: " + fname + ", " + fnf);
        }
        try {
          for(int i = 0; i < list.size(); ++i) {  
              String entry = (String) list.get(i);
              bw.write(entry, 0, entry.length());
              bw.newLine();
          }
          bw.close();
        } catch(IOException ioe) {
            throw new IOException("file not readable: " + fname + ", " + ioe);
        }
    }       


    /**
     * Reads a property stored in encrypted form and decrypts it.
     *
     * @param name of the property
     * @return decrypted string, or null if the property doesn't exist, is empty
     * or cannot be decrypted
     */
    public static String getEncryptedProp(String name) {
        // A blank or unset value counts as absent and returns null.
        String value = getStringProperty(name); 
        if(value == null || value.length() == 0)
              return null;

        String plain = null;
        try {
          // Any decryption error, including a value that was never encrypted, yields null. Callers
          // use that null to fall back to the plain value.
          plain = new DESCrypt(Props.getInternalPassword()).decrypt(value);
        } catch(Exception ex) { }
        return plain;
    }
    /**
     * @return port that HSQL listens to.
     */
    public static String getHsqlPort() { 
        return getStringProperty("com.seldelor.hsql.port", "9001");                                                                       
     }
     public static String getTopoBuilderConfigFileName() {
       return getStringProperty("com.ibm.cdb.topomgr.topobuilder.config");
   }
     
     /**
      * @return Returns if reconciliation enhancements should be enabled or not
      */
     public static boolean getReconciliationEnhancementsEnabled() {
    	 return getBooleanProperty("com.seldelor.reconciliation.enablenewfeatures", true);
     }
     
     /**
      * @return Returns if reconciliation plug ins should be enabled or not
      */
     public static boolean getReconciliationPlugInsEnabled() {
    	 return getBooleanProperty("com.seldelor.reconciliation.enableplugins", false);
     }

     /**
      * @return Returns if reconciliation source priority should be enabled or not
      */
     public static boolean getReconciliationPriorityEnabled() {
    	 return getBooleanProperty("com.seldelor.reconciliation.enablepriority", false);
     }
     
     /**
      * @return Returns if reconciliation merge type has been enabled
      */
     public static boolean getReconciliationMergeEnabled() {
    	 return getBooleanProperty("com.seldelor.reconciliation.enablemerge", false);
     }
     
     /**
      * @return returns the merge type
      */
     public static int getReconciliationMergeType() {
    	 return getIntProperty("com.seldelor.reconciliation.mergetype",0);
     }
     
     /**
      * @return whether platform services are enabled
      */
     public static boolean getServicesEnabled() {
    	 return getBooleanProperty("com.seldelor.platform.services.enabled", true);
     }
     
     /**
      * @return whether plugin sensors are enabled
      */
     public static boolean getPluginSensorsEnabled() {
    	 return getBooleanProperty("com.seldelor.discover.plugin.sensors.enabled", true);
     }
     
     /**
      * @return whether fixed sensors are enabled
      */
     public static boolean getFixedSensorsEnabled() {
    	 return getBooleanProperty("com.seldelor.discover.fixed.sensors.enabled", true);
     }

     /**
      * @return whether access control on views and delegated users is enabled
      */
      public static boolean getEnableAccessControlledViews() {
    	 return getBooleanProperty("com.seldelor.view.accesscontrol.enabled", false);
      }

      /**
       * @return Name of files to copy to remote server.
       */
      public static String getAnchorRemoteJarFiles() {
          // The empty-string default is returned as is, so callers get "" rather than null when
          // the property is unset.
          return getStringProperty("com.seldelor.anchor.remotejarfiles", "");
      }

      /**
       * @return Name of files to copy to remote server.
       */
      public static String getAnchorRemoteDirFilesToCopy() {
          return getStringProperty("com.seldelor.anchor.remotedirectoryfiles", "");
      }
      
      /**
       * @return priority to set on importing data using bulkloader
       */
      public static int getBulkloaderDataPriority(){
    	  return getIntProperty("com.seldelor.bulkload.data.priority", 0);
      }
      
      /**
       * @return did the user enable SSL enforcement
       */
      public static boolean getEnforceSSLEnabled() {
    	  return getBooleanProperty("com.seldelor.security.enforceSSL", false);
      }

      public static boolean getEnableSolarisZonesDiscovery()
      {
          String name = "com.seldelor.enable.solariszones.discovery";
          return getBooleanProperty(name);
      }
      
      /**
       * @return a list of IP addresses with fqdn overrides on them for the platform Address class
       */
      public static String getFqdnOverrides() {
         return getStringProperty("com.seldelor.platform.os.FqdnOverrides");
      }
      
      /**
	   * @return fqdn priorities for address class
	   */
	   public static String getFqdnPriority() {
	      return getStringProperty("com.seldelor.platform.os.FqdnPriorities");
	  }
	 
      /**
       * @return Max number of nodes for graph
       */
      public static int getMaxGraphNodes() {
     	 return getIntProperty("com.seldelor.view.maxnodes",0);
      }

	 /**
      * @return Do we allow internal templates to be used?
      */
      public static boolean getInternalTemplatesEnabled() {
     	 return getBooleanProperty("com.seldelor.internalTemplatesEnabled", false);
      }
    
      public static boolean getCdmShowNewUI() {
        return getBooleanProperty("com.seldelor.cdm.showNewUI",false);
      }
      
      public static int getAsynchAgentsInterval() {
 		 return getIntProperty("com.ibm.cdb.topomgr.topobuilder.config.asynchinterval", 0);
 	  }
      public static String getAsynchAgentsStart() {
   		 return getStringProperty("com.ibm.cdb.topomgr.topobuilder.config.asynchstart", "01:00");
   	  }
      public static String getAsynchAgentsDayOfTheWeek() {
   		 return getStringProperty("com.ibm.cdb.topomgr.topobuilder.config.asynchdayoftheweek", "today");
   	  }
      
      /**
       * @return true if MSS discovey is enabled, false othewise
       * Default is true.
       */
      public static boolean getDiscoveryMSSEnabled() {
    	  return getBooleanProperty("com.seldelor.discoveryMssEnabled", true);
      }
      
      /**
       * @return true if rediscovery is enabled, false othewise
       * Default is true.
       */
      public static boolean getRediscoveryEnabled() {
        return getBooleanProperty("com.seldelor.rediscoveryEnabled", true);
      }
      /**
       * @return true to allow people that aren't CDM users - to log into CDM based on their 
       * principal credentials and access say the API. Default is false.
       */
      public static boolean getApiAllowPrincipalLogins() {
       return getBooleanProperty("com.seldelor.api.server.allowPrincipalLogins", false);
      }

      public static boolean getEnableMacOSComputerSystemSensor(){
      return getBooleanProperty("com.seldelor.discover.agent.MacOSComputerSystemSensor.enabled",false);
      }

    /**
     * @return the default net mask to apply during IpNetworkAssignmentAgent when
     * the subnet data is masked (e.g. 5 octets instead of 4).
     */
    public static String getDefaultNetMask() {
        // Returns "" rather than null when the property is unset.
        return getStringProperty("com.seldelor.IpNetworkAssignmentAgent.defaultNetmask", "");
    }
    
    /**
     * @return small font size to use in Chinese Japanese Korean languages
     */
    public static String getGuiFontsizeSmallCJK(){
    	return getStringProperty("com.seldelor.gui.fontsize.small.cjk");
    }

    /**
     * @return normal font size to use in Chinese Japanese Korean languages
     */
    public static String getGuiFontsizeNormalCJK(){
    	return getStringProperty("com.seldelor.gui.fontsize.normal.cjk");
    }
    
    /**
     * @return the graphs the gui should not show
     */
    public static String getGuiDoNotShowGraphs(){
    	return getStringProperty("com.seldelor.gui.doNotShowGraphs");
    }
}
