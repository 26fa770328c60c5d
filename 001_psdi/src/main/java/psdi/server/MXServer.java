/*
 * Holds the process-wide server state: one lazily made instance owns the settings, the database
 * manager, name-keyed maps of services and caches, and per-connection warnings and answers.
 * Settings resolve through property(), which tries JVM system properties, then the MAXPROP cache,
 * then the file settings; the database manager is itself built from the file settings, so those
 * must be readable before any query runs. start() creates the schema when the database is empty,
 * loads each active MAXSERVICE row through find(), writes a SERVERSESSION heartbeat row and starts
 * the cron tasks; stop() undoes these and clears the state so start() can run again. Sets are
 * opened through the data dictionary with the object's service, falling back to SYSTEM and then to
 * the server itself.
 */
package psdi.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import psdi.common.condition.ConditionCache;
import psdi.mbo.MaxMessageCache;
import psdi.mbo.MaxMessageCacheFactory;
import psdi.mbo.MaximoCache;
import psdi.mbo.MaximoDD;
import psdi.mbo.MaximoMLDD;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.ProfileRemote;
import psdi.security.SecurityService;
import psdi.security.SecurityServiceRemote;
import psdi.security.UserInfo;
import psdi.server.event.EventTopicTree;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXCipher;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The server, one per process (getMXServer). It reads its settings from maximo.properties (on
 * the class path, or the file named by the mxe.properties.overridepath system property) and
 * MAXPROPVALUE, opens sets through the data dictionary, holds the services of MAXSERVICE (created
 * with their MXServer constructor and initialized at start), the caches, the event topics and
 * the cron task manager.
 */
public class MXServer implements MXServerRemote, MboServerInterface
{
    public static final int RMIPORT = 0;

    /**
     * The single instance, made on the first getMXServer call; stop() never resets it, it only
     * clears its state and the started flag so start() can run again on the same object.
     */
    private static MXServer server = null;
    /**
     * Created when the class loads and shared by all callers; it is not cleared by stop().
     */
    private static EventTopicTree eventTopicTree = new EventTopicTree();
    /**
     * Per-thread tenant id; because threads are often reused from pools, a value left set carries
     * over to the next task on that thread until clearTenantContext runs.
     */
    private static ThreadLocal<Integer> tenantContext = new ThreadLocal<Integer>();

    /**
     * Null until first read or setConfig, then kept until the next setConfig; a database manager
     * already built keeps the settings it was made with.
     */
    private Properties fileConfig = null;
    /**
     * Set from mxe.name during start and cleared at the very end of stop; the SERVERSESSION row is
     * keyed by host and this name.
     */
    private String name = null;
    private boolean started = false;
    /**
     * Built lazily by dbManager() and set to null by stop(), so a later call makes a fresh manager
     * from the then-current file settings.
     */
    private DBManager dbManager = null;
    private MaximoDD maximoDD = new MaximoDD();
    private MaximoMLDD maximoMLDD = null;
    /**
     * Keyed by upper-cased service name; insertion order is kept, so stop() destroys services in
     * the order they were created.
     */
    private LinkedHashMap<String, Object> services = new LinkedHashMap<String, Object>();
    private HashMap<String, MaximoCache> caches = new HashMap<String, MaximoCache>();
    /**
     * Keys are the connection key, a '|' and the question id, so clearUserInput can drop all
     * answers of one connection by prefix.
     */
    private HashMap<String, Integer> userInputs = new HashMap<String, Integer>();
    private ArrayList<MaximoThread> threads = new ArrayList<MaximoThread>();
    private CronTaskManager cronTaskManager = null;
    /**
     * Non-null only while a session row was recorded; stop() uses that to decide whether to delete
     * the row.
     */
    private java.util.Timer sessionTimer = null;
    private ConditionCache conditionCache = new ConditionCache();
    /**
     * Random per server object and also the crypto key when mxe.security.crypto.key is unset, so
     * values encrypted under that default differ from one process to the next.
     */
    private String guid = UUID.randomUUID().toString();

    private static MXLogger logger()
    {
        return MXLoggerFactory.getLogger("maximo.server");
    }

    /**
     * Private so the only instance comes from getMXServer.
     */
    private MXServer()
    {
    }

    /**
     * Synchronized on the class, so two threads racing on the first call cannot make two servers.
     */
    public static synchronized MXServer getMXServer()
    {
        if (server == null)
            server = new MXServer();
        return server;
    }

    /**
     * The settings of maximo.properties.
     */
    public static Properties loadProperties() throws IOException
    {
        Properties p = new Properties();
        // An override path takes priority; if that file is missing, FileInputStream throws
        // FileNotFoundException instead of falling back to the class path.
        String path = System.getProperty("mxe.properties.overridepath");
        InputStream in = path != null ? new FileInputStream(path) : MXServer.class.getResourceAsStream("/maximo.properties");
        // getResourceAsStream gives null when the class path has no such file, which yields empty
        // settings rather than an error.
        if (in != null)
        {
            try
            {
                p.load(in);
            }
            finally
            {
                // Closed in finally so a malformed file that makes load throw still releases the
                // stream.
                in.close();
            }
        }
        return p;
    }

    /**
     * Uses the settings (instead of maximo.properties), before the server is used.
     */
    public synchronized void setConfig(Properties config)
    {
        // The MAXPROP cache is dropped so the next getFromMaximoCache makes and initializes a new
        // one.
        fileConfig = config;
        caches.remove("MAXPROP");
    }

    public synchronized Properties getFileConfig()
    {
        if (fileConfig == null)
        {
            // Loaded once and kept; a read failure becomes an unchecked IllegalStateException so
            // callers that declare no IOException still fail, and the next call retries since the
            // field stays null.
            try
            {
                fileConfig = loadProperties();
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Cannot read maximo.properties: " + e.getMessage(), e);
            }
        }
        return fileConfig;
    }

    /**
     * The settings of maximo.properties.
     */
    public Properties getConfig() throws RemoteException
    {
        return getFileConfig();
    }

    public String getProperty(String propName) throws RemoteException
    {
        return property(propName);
    }

    /**
     * The setting: the Java system property, else the MAXPROPVALUE row, else maximo.properties.
     */
    private String property(String propName)
    {
        // JVM system properties win, so a -D flag overrides both the database row and the file.
        String v = System.getProperty(propName);
        if (v != null)
            return v;
        // Any runtime failure of the MAXPROP cache falls back to the file settings;
        // getFromMaximoCache wraps creation failures in IllegalStateException, which lands here. A
        // null answer from the cache is returned as is and does not fall back.
        try
        {
            return ((MaxPropCache) getFromMaximoCache("MAXPROP")).getProperty(propName);
        }
        catch (RuntimeException e)
        {
            return getFileConfig().getProperty(propName);
        }
    }

    /**
     * The setting; decrypted is ignored, as settings are kept in clear.
     */
    public String getProperty(String propName, boolean decrypted)
    {
        return property(propName);
    }

    public String getProperty(String propName, String defaultValue)
    {
        // Only null takes the default; an empty string is returned as set.
        String v = property(propName);
        return v == null ? defaultValue : v;
    }

    // ---- start

    /**
     * Starts the server: creates the schema on an empty database, then the services of MAXSERVICE
     * and the cron task manager.
     */
    public synchronized void start() throws Exception
    {
        // Repeated calls do nothing while the server is started.
        if (started)
            return;
        DBManager db = dbManager();
        // Checked first because the service query below needs the schema to exist.
        boolean created = db.isEmpty();
        if (created)
            db.createSchema();
        // The name must be set before recordSession, which keys its row on it.
        name = getProperty("mxe.name", "MXServer");
        MXLoggerFactory.applySettings(true);
        // Each active service is made and initialized now through lookup, in service-name order; a
        // failure of any one throws out of start with started still false, leaving the services
        // made so far in the map.
        for (Object[] r : db.select("select servicename from maxservice where active = 1 order by servicename"))
            lookup((String) r[0]);
        started = true;
        recordSession();
        // The cron task manager is made last and given this server after its services are in
        // place.
        cronTaskManager = new CronTaskManager(this);
        cronTaskManager.start();
        logger().info("Server " + name + " started" + (created ? " on the schema it created" : ""));
    }

    /**
     * Stops the cron tasks, threads and services and closes the connections.
     */
    public synchronized void stop()
    {
        // Each step checks for null, so stop works on a server that never started or failed part
        // way.
        if (cronTaskManager != null)
            cronTaskManager.stop();
        if (sessionTimer != null)
        {
            sessionTimer.cancel();
            sessionTimer = null;
            try
            {
                // Run while name is still set, since it is cleared only at the end; other servers
                // then no longer see this one as live.
                dbManager().update("delete from serversession where serverhost = ? and servername = ?", getServerHost(), name);
            }
            catch (SQLException e)
            {
                logger().error("Server session not removed", e);
            }
        }
        // Threads are flagged to shut down before the services and the database manager are
        // destroyed.
        for (MaximoThread t : threads)
            t.markForShutDown();
        threads.clear();
        for (Object s : services.values())
            if (s instanceof Service)
                ((Service) s).destroy();
        services.clear();
        if (dbManager != null)
            dbManager.destroy();
        dbManager = null;
        caches.clear();
        // A fresh condition cache and a reloaded data dictionary let a later start() read the
        // tables anew.
        conditionCache = new ConditionCache();
        maximoDD.reload();
        started = false;
        name = null;
    }

    public boolean isStarted()
    {
        return started;
    }

    /**
     * Records the running server in SERVERSESSION and refreshes its time stamp every minute, so
     * that the others can tell a live server from a dead one.
     */
    private void recordSession()
    {
        // Host and name identify the row; the earlier row for the pair is deleted first so the
        // insert leaves exactly one.
        final String host = getServerHost();
        try
        {
            dbManager().update("delete from serversession where serverhost = ? and servername = ?", host, name);
            dbManager().update("insert into serversession (serverhost, servername, servertimestamp, serversessionid)"
                + " values (?, ?, ?, serversessionseq.nextval)", host, name, new java.sql.Timestamp(System.currentTimeMillis()));
        }
        catch (SQLException e)
        {
            logger().error("Server session not recorded", e);
            // Returning here starts no timer, so sessionTimer stays null and stop() skips the
            // delete.
            return;
        }
        // The name is captured in a final local for the anonymous task to use on the timer thread.
        final String n = name;
        // A daemon timer, so its thread does not keep the JVM alive; the first refresh comes one
        // minute after start, then each minute.
        sessionTimer = new java.util.Timer("serversession", true);
        sessionTimer.schedule(new java.util.TimerTask()
        {
            public void run()
            {
                // Failures are caught and logged because an exception escaping a TimerTask would
                // cancel the whole Timer and stop all later refreshes.
                try
                {
                    dbManager().update("update serversession set servertimestamp = ? where serverhost = ? and servername = ?",
                        new java.sql.Timestamp(System.currentTimeMillis()), host, n);
                }
                catch (Exception e)
                {
                    logger().error("Server session not refreshed", e);
                }
            }
        }, 60000L, 60000L);
    }

    /**
     * The conditions of the CONDITION table.
     */
    public ConditionCache getConditionCache()
    {
        return conditionCache;
    }

    /**
     * The server's name (mxe.name) once started, null before.
     */
    public String getName() throws RemoteException
    {
        return name;
    }

    public CronTaskManager getCronTaskManager()
    {
        return cronTaskManager;
    }

    void addThread(MaximoThread t)
    {
        threads.add(t);
    }

    // ---- database

    public DBManager getDBManager() throws RemoteException
    {
        return dbManager();
    }

    synchronized DBManager dbManager()
    {
        // Made from the file settings on first use, which may be before start(), so any caller can
        // trigger connection set-up.
        if (dbManager == null)
            dbManager = new DBManager(getFileConfig());
        return dbManager;
    }

    public int getDBPlatform()
    {
        return dbManager().getDBPlatform();
    }

    /**
     * The database product, as the code knows them: Oracle for H2.
     */
    public String getDatabaseProductName()
    {
        int p = getDBPlatform();
        // Any platform code other than the two named gives the third name.
        return p == DBManager.DBSQLSERVER ? "Microsoft SQL Server" : p == DBManager.DBDB2 ? "DB2" : "Oracle";
    }

    public String getSchemaOwner()
    {
        return dbManager().getSchemaOwner();
    }

    public Connection getDBConnection(ConnectionKey key) throws RemoteException
    {
        return dbManager().getConnection(key);
    }

    public void freeDBConnection(ConnectionKey key) throws RemoteException
    {
        dbManager().freeConnection(key);
    }

    public MXTransaction createMXTransaction()
    {
        return new MXTransaction();
    }

    // ---- objects

    public MaximoDD getMaximoDD()
    {
        return maximoDD;
    }

    public synchronized MaximoMLDD getMaximoMLDD() throws MXException
    {
        // Built and initialized once, on the first request, under the server lock.
        if (maximoMLDD == null)
        {
            maximoMLDD = new MaximoMLDD();
            maximoMLDD.init();
        }
        return maximoMLDD;
    }

    public MboSetInfo getMboSetInfo(String objectName)
    {
        return maximoDD.getMboSetInfo(objectName);
    }

    /**
     * A new set of the object for the user, of the object's set class, served by the object's
     * service (MAXOBJECT.SERVICENAME) when MAXSERVICE has it, else by the SYSTEM service.
     */
    public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException, RemoteException
    {
        return getMboSet(objectName, userInfo, null);
    }

    /**
     * The same, related to its owner, which the set's init() sees.
     */
    public MboSetRemote getMboSet(String objectName, UserInfo userInfo, MboRemote owner) throws MXException, RemoteException
    {
        // An unknown object gives null info, and a service name with no MAXSERVICE row gives null
        // from find; a service that is not a server interface is also passed over. In each case
        // SYSTEM is tried, and if that too fails the test this server serves the set. A service
        // whose class cannot be created throws RemoteException rather than falling back.
        MboSetInfo info = getMboSetInfo(objectName);
        Object service = info == null || info.getServiceName() == null ? null : find(info.getServiceName());
        if (!(service instanceof MboServerInterface))
            service = find("SYSTEM");
        return maximoDD.createMboSet(objectName, userInfo, service instanceof MboServerInterface
            ? (MboServerInterface) service : this, owner);
    }

    public Date getDate() throws RemoteException
    {
        return new Date();
    }

    public Date getDate(Locale locale, TimeZone timeZone)
    {
        return new Date();
    }

    // ---- services

    /**
     * The service of the name (MAXSERVICE.SERVICENAME), created and initialized on first use.
     */
    public <T> T lookup(String serviceName) throws RemoteException, MXException
    {
        return service(serviceName);
    }

    @SuppressWarnings("unchecked")
    private <T> T service(String serviceName) throws RemoteException
    {
        // find gives null only when MAXSERVICE has no row; creation failures already come out as
        // RemoteException.
        Object s = find(serviceName);
        if (s == null)
            throw new RemoteException("No service " + serviceName);
        // Unchecked cast: a caller asking for the wrong type gets ClassCastException at its own
        // assignment, not here.
        return (T) s;
    }

    /**
     * The service of the name, or null when MAXSERVICE has none.
     */
    private synchronized Object find(String serviceName) throws RemoteException
    {
        // The name is upper-cased both for the map key and the query, so lookups ignore case.
        String n = serviceName.toUpperCase();
        Object s = services.get(n);
        if (s != null)
            return s;
        try
        {
            // Only the first matching row is used if several names differ only in case.
            List<Object[]> r = dbManager().select("select classname from maxservice where upper(servicename) = ?", n);
            if (r.isEmpty())
                return null;
            // The class must have a public constructor taking MXServer; the class name is trimmed
            // of surrounding spaces.
            s = Class.forName(((String) r.get(0)[0]).trim()).getConstructor(MXServer.class).newInstance(this);
        }
        catch (Exception e)
        {
            throw new RemoteException("Cannot create the service " + serviceName, e);
        }
        // Stored before init, so a service whose init looks itself up on the same thread re-enters
        // the lock and gets this object rather than creating another.
        services.put(n, s);
        // An AppService receives the upper-cased key, not the caller's spelling.
        if (s instanceof AppService)
            ((AppService) s).setName(n);
        if (s instanceof Service)
            ((Service) s).init();
        return s;
    }

    public <T> T lookupLocal(String serviceName) throws RemoteException
    {
        return service(serviceName);
    }

    public static BulletinBoardServiceRemote getBulletinBoard()
    {
        try
        {
            // The checked RemoteException becomes unchecked because this static accessor declares
            // none.
            return getMXServer().service("BBOARD");
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public MaxVarServiceRemote getMaxVar() throws RemoteException
    {
        return service("MAXVARS");
    }

    public UserInfo getSystemUserInfo() throws MXException, RemoteException
    {
        return ((SecurityService) lookup("SECURITY")).getSystemUserInfo();
    }

    public ProfileRemote getProfile(UserInfo userInfo) throws MXException, RemoteException
    {
        return ((SecurityServiceRemote) lookup("SECURITY")).getProfile(userInfo);
    }

    public static EventTopicTree getEventTopicTree()
    {
        return eventTopicTree;
    }

    // ---- caches

    /**
     * The cache of the name; the server's own (MAXPROP, MAXMESSAGECACHE, SYNDATA, MAXIMODD,
     * MAXIMOMLDD) are made when first asked for, others are added by their owners.
     */
    public synchronized MaximoCache getFromMaximoCache(String cacheName)
    {
        // Upper-cased so cache names match without case.
        String n = cacheName.toUpperCase();
        MaximoCache c = caches.get(n);
        if (c == null)
        {
            try
            {
                // Only these five names are made here; any other name not already held returns
                // null and nothing is stored.
                if (n.equals("MAXPROP"))
                    c = new MaxPropCache();
                else if (n.equals("MAXMESSAGECACHE"))
                    c = (MaximoCache) MaxMessageCacheFactory.getInstance().getCache();
                else if (n.equals("SYNDATA"))
                    c = (MaximoCache) Class.forName("psdi.mbo.SynonymDomainCacheImpl").getConstructor().newInstance();
                else if (n.equals("MAXIMODD"))
                    c = maximoDD;
                else if (n.equals("MAXIMOMLDD"))
                    c = getMaximoMLDD();
                if (c != null)
                {
                    // init runs before the cache is stored, so a failing init leaves nothing
                    // cached and the next request tries again.
                    c.init();
                    caches.put(n, c);
                }
            }
            catch (MXException | ReflectiveOperationException e)
            {
                // Checked failures become unchecked; property() relies on this to fall back to the
                // file settings when MAXPROP cannot be made.
                throw new IllegalStateException(e);
            }
        }
        return c;
    }

    public synchronized void addToMaximoCache(String cacheName, MaximoCache cache) throws MXException
    {
        // init runs before the put, so a failing init leaves any older cache of the name in place;
        // on success the older one is replaced.
        cache.init();
        caches.put(cacheName.toUpperCase(), cache);
    }

    public synchronized Set<String> getMaximoCacheNames()
    {
        // A copy, so callers can iterate while caches are added.
        return new HashSet<String>(caches.keySet());
    }

    public void reloadMaximoCache(String cacheName, boolean allServers) throws MXException, RemoteException
    {
        // A name this server neither holds nor can make gives null and nothing is reloaded; a
        // makeable name not yet held is created, initialized, then reloaded at once.
        MaximoCache c = getFromMaximoCache(cacheName);
        if (c != null)
            c.reload();
    }

    public void reloadMaximoCache(String cacheName, String key, boolean allServers) throws MXException, RemoteException
    {
        MaximoCache c = getFromMaximoCache(cacheName);
        if (c != null)
            c.reload(key);
    }

    public MaxMessageCache getMaxMessageCache()
    {
        return MaxMessageCacheFactory.getInstance().getCache();
    }

    // ---- users and data

    /**
     * The base language (MAXVARS BASELANGUAGE).
     */
    public String getBaseLang() throws RemoteException
    {
        try
        {
            // A missing row, a null value or any SQL failure all give EN.
            List<Object[]> r = dbManager().select("select varvalue from maxvars where varname = 'BASELANGUAGE'");
            return r.isEmpty() || r.get(0)[0] == null ? "EN" : (String) r.get(0)[0];
        }
        catch (SQLException e)
        {
            return "EN";
        }
    }

    public String[][] getLanguageList() throws MXException, RemoteException
    {
        try
        {
            List<Object[]> r = dbManager().select("select maxlangcode, langname from language where enabled = 1");
            // Each row becomes a [code, name] pair; no enabled language gives a zero-length array.
            String[][] l = new String[r.size()][2];
            for (int i = 0; i < l.length; i++)
            {
                l[i][0] = (String) r.get(i)[0];
                l[i][1] = (String) r.get(i)[1];
            }
            return l;
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }

    public boolean isValidSite(String siteid) throws RemoteException
    {
        return getOrganization(siteid) != null;
    }

    public String getOrganization(String siteid) throws RemoteException
    {
        // Trimmed so padded site ids still match; a site the dictionary does not know gives null,
        // which isValidSite reads as invalid.
        return siteid == null ? null : maximoDD.getOrgId(siteid.trim());
    }

    /**
     * The licence keys the database holds (MAXLICENSE.LICENSEKEY).
     */
    public HashSet getLicenseKeys() throws RemoteException
    {
        // SQL failures are logged and give an empty set rather than an error.
        HashSet<String> keys = new HashSet<String>();
        try
        {
            for (Object[] r : dbManager().select("select licensekey from maxlicense"))
                keys.add((String) r[0]);
        }
        catch (SQLException e)
        {
            logger().warn("No licence keys: " + e.getMessage());
        }
        return keys;
    }

    /**
     * The next value of an autokey (AUTOKEY: PREFIX and SEED, of the object's site, else its
     * organization, else of neither), counted up in the table.
     */
    public synchronized String nextAutoKey(String autoKeyName, Mbo mbo) throws MXException, RemoteException
    {
        // Synchronized on the server so two threads of this process cannot read the same seed. The
        // site at index 0 and the organization at index 1 are bound to the two placeholders below.
        String[] so = mbo.getSiteOrg();
        // The connection got with this key is freed in finally on every path, including after a
        // SQL failure.
        ConnectionKey key = new ConnectionKey(null);
        Connection c = dbManager().getConnection(key);
        try
        {
            // The ordering puts a site row first, then an organization-wide row, then the global
            // one, so the most specific wins. Example: rows for site S1 and for org O1 both match
            // a record of S1 in O1; the S1 row is used.
            PreparedStatement ps = c.prepareStatement("select prefix, seed, siteid, orgid from autokey where autokeyname = ?"
                + " and (siteid = ? or (siteid is null and orgid = ?) or (siteid is null and orgid is null))"
                + " order by case when siteid is not null then 0 when orgid is not null then 1 else 2 end");
            ps.setString(1, autoKeyName.toUpperCase());
            ps.setString(2, so[0]);
            ps.setString(3, so[1]);
            ResultSet rs = ps.executeQuery();
            // No matching row gives null rather than an error.
            if (!rs.next())
            {
                ps.close();
                return null;
            }
            String prefix = rs.getString(1);
            long seed = rs.getLong(2);
            String site = rs.getString(3);
            String org = rs.getString(4);
            ps.close();
            // coalesce with '~' lets null site or org compare equal, so the update reaches the
            // same row that was read.
            ps = c.prepareStatement("update autokey set seed = ? where autokeyname = ? and coalesce(siteid, '~') = ?"
                + " and coalesce(orgid, '~') = ?");
            // The table keeps seed+1 while the value returned uses the seed read. Example: prefix
            // WO and seed 1001 return WO1001 and store 1002.
            ps.setLong(1, seed + 1);
            ps.setString(2, autoKeyName.toUpperCase());
            ps.setString(3, site == null ? "~" : site);
            ps.setString(4, org == null ? "~" : org);
            ps.executeUpdate();
            ps.close();
            c.commit();
            // A null prefix gives the bare number.
            return (prefix == null ? "" : prefix) + seed;
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
        finally
        {
            dbManager().freeConnection(key);
        }
    }

    /**
     * The cipher of the crypto attributes (mxe.security.crypto.* settings).
     */
    public MXCipher getMXCipher() throws MXException
    {
        // Each setting may be null; only the key has a default, the server's random guid.
        return new MXCipher(property("mxe.security.crypto.algorithm"), property("mxe.security.crypto.mode"),
            property("mxe.security.crypto.padding"), getProperty("mxe.security.crypto.key", guid),
            property("mxe.security.crypto.spec"), null, null);
    }

    public String getServerHost()
    {
        try
        {
            // Falls back to localhost when the host name cannot be resolved; the SERVERSESSION row
            // then uses that name too.
            return InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            return "localhost";
        }
    }

    public String getAppServerNameandVersion()
    {
        return "Jetty";
    }

    public String getGuid()
    {
        return guid;
    }

    public MXServer getMXServerInfo()
    {
        return this;
    }

    /**
     * True when the application server logs the users in (mxe.useAppServerSecurity 1).
     */
    public boolean useAppServerSecurity()
    {
        // Only exactly 1 turns it on; an absent setting counts as 0.
        return "1".equals(getProperty("mxe.useAppServerSecurity", "0"));
    }

    /**
     * A property as the user's tenant sees it (the one value: multi-tenancy is off).
     */
    public String getProperty(String propName, UserInfo userInfo) throws RemoteException
    {
        return getProperty(propName);
    }

    /**
     * The text of a message (the base language's: translations are not kept).
     */
    public String getMessage(String group, String key, String langCode)
    {
        // A missing message gives group#key, e.g. system#mailerror, rather than null.
        psdi.mbo.MaxMessage m = getMaxMessageCache().getMaxMessage(group, key);
        return m == null ? group + "#" + key : m.getMessage();
    }

    public UserInfo getUserInfo(String userid) throws MXException, RemoteException
    {
        return ((SecurityService) lookup("SECURITY")).getUserInfo(userid);
    }

    // ---- warnings of a user connection

    private HashMap<ConnectionKey, ArrayList<MXException>> warnings = new HashMap<ConnectionKey, ArrayList<MXException>>();

    public synchronized void addWarning(MXException warning, ConnectionKey key)
    {
        // Warnings accumulate per connection key in the order added until clearWarnings.
        if (!warnings.containsKey(key))
            warnings.put(key, new ArrayList<MXException>());
        warnings.get(key).add(warning);
    }

    public synchronized ArrayList getWarnings(ConnectionKey key)
    {
        ArrayList<MXException> w = warnings.get(key);
        // A copy is returned, so callers cannot change the stored list, and an unknown key gives
        // an empty list.
        return w == null ? new ArrayList<MXException>() : new ArrayList<MXException>(w);
    }

    public synchronized void clearWarnings(ConnectionKey key)
    {
        warnings.remove(key);
    }

    // ---- answers to questions (MXApplicationYesNoCancelException)

    private static String inputKey(String id, UserInfo userInfo)
    {
        // Combining the connection key with the id keeps answers to the same question on two
        // connections apart.
        return userInfo.getConnectionKey() + "|" + id;
    }

    public synchronized void postUserInput(String id, int value, UserInfo userInfo)
    {
        // A second post for the same question and connection overwrites the first.
        userInputs.put(inputKey(id, userInfo), value);
    }

    /**
     * The answer posted to the question id by this user, or MXApplicationYesNoCancelException.NULL.
     */
    public synchronized int getUserInput(String id, UserInfo userInfo)
    {
        Integer v = userInputs.get(inputKey(id, userInfo));
        return v == null ? MXApplicationYesNoCancelException.NULL : v;
    }

    public synchronized void removeUserInput(String id, UserInfo userInfo)
    {
        userInputs.remove(inputKey(id, userInfo));
    }

    public synchronized void clearUserInput(UserInfo userInfo)
    {
        // The trailing '|' stops key 12 from also matching a connection key such as 123 that
        // merely begins with it.
        String prefix = userInfo.getConnectionKey() + "|";
        userInputs.keySet().removeIf(k -> k.startsWith(prefix));
    }

    // ---- tenants (one tenant: multi-tenancy is off)

    public static boolean isMTEnabled()
    {
        return false;
    }

    public static boolean isBotcInstalled()
    {
        return false;
    }

    public static boolean isMasterContext()
    {
        return true;
    }

    /**
     * The tenant id of the current thread, -1 when none is set.
     */
    public static int getTenantContext()
    {
        Integer t = tenantContext.get();
        return t == null ? -1 : t;
    }

    /**
     * The tenant id of the current thread; when none is set, 0 (the master tenant) if orMaster,
     * else -1.
     */
    public static int getTenantContext(boolean orMaster)
    {
        Integer t = tenantContext.get();
        return t == null ? (orMaster ? 0 : -1) : t;
    }

    public static void setTenantContext(UserInfo userInfo)
    {
        // A null user stores null, which reads back as -1, or 0 with orMaster.
        tenantContext.set(userInfo == null ? null : userInfo.getTenantID());
    }

    public static void clearTenantContext()
    {
        // remove rather than set(null) drops the thread's entry entirely.
        tenantContext.remove();
    }

    public Map<String, Set<String>> getLoadedTenants()
    {
        // One entry per cache currently held, each mapped to the single master tenant.
        HashMap<String, Set<String>> m = new HashMap<String, Set<String>>();
        for (String c : getMaximoCacheNames())
            m.put(c, getLoadedTenants(c));
        return m;
    }

    public Set<String> getLoadedTenants(String cacheName)
    {
        HashSet<String> s = new HashSet<String>();
        s.add("master");
        return s;
    }

    /**
     * True when the loggers write to the threads' own logs (mxe.logging.inlineThreadLog 1).
     */
    public static boolean isInlineThreadLog()
    {
        // Read through property(), so a system property or MAXPROP value wins over the file.
        return "1".equals(getMXServer().getProperty("mxe.logging.inlineThreadLog", "0"));
    }

    // ---- mail

    public static void sendEMail(String to, String from, String subject, String message) throws MXException
    {
        sendEMail(new String[] { to }, from, subject, message);
    }

    /**
     * Sends a mail through the SMTP server of mail.smtp.host (and mail.smtp.port).
     */
    public static void sendEMail(String[] to, String from, String subject, String message) throws MXException
    {
        MXServer s = getMXServer();
        Properties p = new Properties();
        // Defaults to localhost and port 25 when unset.
        p.setProperty("mail.smtp.host", s.getProperty("mail.smtp.host", "localhost"));
        p.setProperty("mail.smtp.port", s.getProperty("mail.smtp.port", "25"));
        try
        {
            MimeMessage m = new MimeMessage(Session.getInstance(p));
            // A sender without an @ is replaced by mxe.adminEmail, which defaults to
            // maximo@localhost.
            String sender = from == null || from.indexOf('@') < 0 ? s.getProperty("mxe.adminEmail", "maximo@localhost") : from;
            m.setFrom(new InternetAddress(sender));
            // Each entry may hold several addresses split on comma or semicolon, with blanks
            // skipped. Example: "a@x, b@x;" gives two recipients.
            for (String t : to)
                for (String one : t.split("[,;]"))
                    if (one.trim().length() > 0)
                        m.addRecipient(Message.RecipientType.TO, new InternetAddress(one.trim()));
            m.setSubject(subject);
            m.setText(message);
            // Transport.send connects, sends and closes in one call.
            Transport.send(m);
        }
        catch (javax.mail.MessagingException e)
        {
            // Every messaging failure, including a malformed address, becomes an
            // MXApplicationException system/mailerror carrying the library's message.
            throw new MXApplicationException("system", "mailerror", new Object[] { e.getMessage() }, e);
        }
    }
}
