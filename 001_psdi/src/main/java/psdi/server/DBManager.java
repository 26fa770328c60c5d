package psdi.server;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import psdi.security.ConnectionKey;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The database connections of the server, from the mxe.db.* properties. A connection is held by
 * a connection key (a user session) from getConnection until the same number of
 * freeConnection calls; freed connections are rolled back and kept for the next key.
 * <p>
 * The platform is told from the URL; H2 (run in Oracle mode) counts as Oracle.
 */
public class DBManager
{
    public static final int DBORACLE = 1;
    public static final int DBSQLSERVER = 2;
    public static final int DBDB2 = 3;

    private String url;
    private String user;
    private String password;
    private String schemaOwner;
    /**
     * The field is static, so the DBManager built last sets the platform for everyone. It is
     * Oracle until one is built.
     */
    private static int platform = DBORACLE;
    /**
     * The number grows only when a connection is newly opened; pooled ones keep theirs.
     */
    private int nextSpid = 1;

    /**
     * inUse and useCount always hold the same keys.
     */
    private HashMap<ConnectionKey, ConRef> inUse = new HashMap<ConnectionKey, ConRef>();
    private HashMap<ConnectionKey, Integer> useCount = new HashMap<ConnectionKey, Integer>();
    private LinkedList<ConRef> free = new LinkedList<ConRef>();
    private ConnectionKey systemKey = new ConnectionKey(null);

    private static MXLogger sqlLogger()
    {
        return MXLoggerFactory.getLogger("maximo.sql");
    }

    public DBManager(Properties config)
    {
        url = config.getProperty("mxe.db.url");
        user = config.getProperty("mxe.db.user", "");
        password = config.getProperty("mxe.db.password", "");
        schemaOwner = config.getProperty("mxe.db.schemaowner");
        String driver = config.getProperty("mxe.db.driver");
        try
        {
            // Without a driver class, DriverManager finds the driver from the URL.
            if (driver != null && driver.length() > 0)
                Class.forName(driver);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("JDBC driver " + driver + " not found", e);
        }
        String u = url == null ? "" : url.toLowerCase();
        // A missing or unknown URL counts as Oracle, so "jdbc:h2:..." gives DBORACLE.
        platform = u.startsWith("jdbc:sqlserver") ? DBSQLSERVER : u.startsWith("jdbc:db2") ? DBDB2 : DBORACLE;
    }

    /**
     * The platform of the server's database: 1 Oracle (and H2), 2 SQL Server, 3 DB2.
     */
    public static int getDBPlatform()
    {
        return platform;
    }

    public String getSchemaOwner()
    {
        return schemaOwner;
    }

    /**
     * The SQL Server driver kind (1 or 2), or 0 when the database is no SQL Server.
     */
    public static int getDbSqlServerDriver()
    {
        // For a SQL Server database, 1 is the only value ever returned.
        return getDBPlatform() == DBSQLSERVER ? 1 : 0;
    }

    public ConnectionKey getSystemConnectionKey()
    {
        return systemKey;
    }

    /**
     * The connection held by the key, taken from the pool (or opened) on the first call.
     */
    public synchronized Connection getConnection(ConnectionKey key)
    {
        ConRef c = inUse.get(key);
        if (c == null)
        {
            try
            {
                // Pooled connections that were closed are dropped, not handed out.
                while (c == null && !free.isEmpty())
                {
                    c = free.removeFirst();
                    if (c.getConnection().isClosed())
                        c = null;
                }
                if (c == null)
                    c = new ConRef(this, newConnection(), nextSpid++);
            }
            catch (SQLException e)
            {
                sqlLogger().error("Cannot connect to " + url, e);
                // The caller gets null, and the key is left holding nothing.
                return null;
            }
            inUse.put(key, c);
            // The count starts at 0 and the increment below makes it 1 on the first call.
            useCount.put(key, 0);
        }
        useCount.put(key, useCount.get(key) + 1);
        return c;
    }

    /**
     * A new connection with auto-commit off.
     */
    public Connection newConnection() throws SQLException
    {
        Connection c = DriverManager.getConnection(url, user, password);
        c.setAutoCommit(false);
        return c;
    }

    /**
     * Gives back one use of the key's connection; after the last one the connection is rolled
     * back and kept for another key.
     */
    public synchronized void freeConnection(ConnectionKey key)
    {
        ConRef c = inUse.get(key);
        if (c == null)
            return;
        // Two getConnection calls need two freeConnection calls before the connection goes back to
        // the pool.
        int n = useCount.get(key) - 1;
        if (n > 0)
        {
            useCount.put(key, n);
            return;
        }
        inUse.remove(key);
        useCount.remove(key);
        try
        {
            if (!c.getConnection().isClosed())
            {
                // The pending work is ended so that the next key starts on a clean transaction.
                if (key.isCommitOnConnectionFree())
                    c.getConnection().commit();
                else
                    c.getConnection().rollback();
                // A connection that is closed, or whose commit or rollback fails, is not put back
                // in the pool.
                free.add(c);
            }
        }
        catch (SQLException e)
        {
            sqlLogger().warn("Connection dropped: " + e.getMessage());
        }
    }

    /**
     * Closes the connection unless a key holds it, and takes it out of the pool.
     */
    synchronized void close(ConRef c) throws SQLException
    {
        // Closing a connection that a key holds does nothing.
        if (inUse.containsValue(c))
            return;
        free.remove(c);
        c.getConnection().close();
    }

    /**
     * Closes every connection.
     */
    public synchronized void destroy()
    {
        ArrayList<ConRef> all = new ArrayList<ConRef>(free);
        all.addAll(inUse.values());
        for (ConRef c : all)
        {
            try
            {
                c.getConnection().close();
            }
            catch (SQLException e)
            {
                // closing anyway
            }
        }
        free.clear();
        inUse.clear();
        useCount.clear();
    }

    /**
     * Runs a query of the server's database (see select).
     */
    public static java.util.List<Object[]> query(String sql, Object... values) throws SQLException
    {
        return server().select(sql, values);
    }

    /**
     * The server's DBManager.
     */
    public static DBManager server()
    {
        return MXServer.getMXServer().dbManager();
    }

    /**
     * Runs a query on a connection of its own with the values bound in order; the rows come back
     * as arrays of column values.
     */
    public java.util.List<Object[]> select(String sql, Object... values) throws SQLException
    {
        // The query runs on a connection outside the pool and outside any key's transaction, and
        // that connection is closed afterwards.
        Connection c = newConnection();
        try
        {
            java.sql.PreparedStatement ps = c.prepareStatement(sql);
            try
            {
                for (int i = 0; i < values.length; i++)
                    ps.setObject(i + 1, values[i]);
                ResultSet rs = ps.executeQuery();
                int n = rs.getMetaData().getColumnCount();
                ArrayList<Object[]> rows = new ArrayList<Object[]>();
                while (rs.next())
                {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++)
                        row[i] = rs.getObject(i + 1);
                    rows.add(row);
                }
                return rows;
            }
            finally
            {
                ps.close();
            }
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Runs an insert, update or delete on a connection of its own with the values bound in order,
     * and commits it; the count of rows it changed.
     */
    public int update(String sql, Object... values) throws SQLException
    {
        Connection c = newConnection();
        try
        {
            java.sql.PreparedStatement ps = c.prepareStatement(sql);
            try
            {
                for (int i = 0; i < values.length; i++)
                    ps.setObject(i + 1, values[i]);
                int n = ps.executeUpdate();
                // The change is committed here, since a connection from newConnection has
                // auto-commit off.
                c.commit();
                return n;
            }
            finally
            {
                ps.close();
            }
        }
        finally
        {
            c.close();
        }
    }

    /**
     * The columns of a table or view: {name, java.sql.Types type, size, decimal digits, nullable
     * (a DatabaseMetaData.columnNullable... value)}.
     */
    public java.util.List<Object[]> columns(String table) throws SQLException
    {
        Connection c = newConnection();
        try
        {
            // Metadata lookups match names exactly, so the table name is upper-cased to match
            // unquoted names as the database stores them.
            ResultSet rs = c.getMetaData().getColumns(null, null, table.toUpperCase(), null);
            ArrayList<Object[]> cols = new ArrayList<Object[]>();
            while (rs.next())
                cols.add(new Object[] { rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
                    rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") });
            return cols;
        }
        finally
        {
            c.close();
        }
    }

    // ---- SQL logging settings (mxe.db.logSQLTimeLimit, mxe.db.logSQLPlan)

    public static boolean needToLogSQLOnTimeLimit()
    {
        return getSQLTimeLimit() > 0;
    }

    public static long getSQLTimeLimit()
    {
        try
        {
            // A value that is not a number turns the limit off, the same as 0.
            return Long.parseLong(MXServer.getMXServer().getProperty("mxe.db.logSQLTimeLimit", "0"));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public static boolean needToLogSQLPlan()
    {
        // Only "1" turns plan logging on.
        return "1".equals(MXServer.getMXServer().getProperty("mxe.db.logSQLPlan", "0"));
    }

    /**
     * Tables (comma separated, in mxe.db.sqlTableScanExclude) whose plans are not logged.
     */
    public static String sqlTableScanExclude()
    {
        return MXServer.getMXServer().getProperty("mxe.db.sqlTableScanExclude", "");
    }

    /**
     * Logs the database's plan of the statement.
     */
    public static StringBuffer logSQLPlan(Connection conn, String sql)
    {
        StringBuffer plan = new StringBuffer();
        try
        {
            Statement s = conn.createStatement();
            try
            {
                // On a database without "explain", the error is logged and an empty plan is
                // returned.
                ResultSet rs = s.executeQuery("explain " + sql);
                while (rs.next())
                    plan.append(rs.getString(1)).append('\n');
                sqlLogger().info("Plan of " + sql + "\n" + plan);
            }
            finally
            {
                s.close();
            }
        }
        catch (SQLException e)
        {
            sqlLogger().info("No plan for " + sql + ": " + e.getMessage());
        }
        return plan;
    }

    // ---- the schema

    /**
     * True when the database holds no MAXOBJECT table yet.
     */
    public boolean isEmpty() throws SQLException
    {
        Connection c = newConnection();
        try
        {
            ResultSet rs = c.getMetaData().getTables(null, null, "MAXOBJECT", null);
            return !rs.next();
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Runs every db/*.sql resource of the class path, in name order, on the database: the
     * schema and its seed rows.
     */
    public void createSchema() throws SQLException, IOException
    {
        Connection c = newConnection();
        try
        {
            Statement s = c.createStatement();
            // Scripts run in name order, so db/01-x.sql runs before db/02-y.sql.
            for (String name : listScripts())
                s.execute("RUNSCRIPT FROM 'classpath:" + name + "'");
            c.commit();
        }
        finally
        {
            c.close();
        }
    }

    /**
     * The names (db/NN-*.sql) of the scripts on the class path, sorted.
     */
    public static TreeSet<String> listScripts() throws IOException
    {
        // The set sorts the names and keeps one copy of a script name found on several class path
        // entries.
        TreeSet<String> names = new TreeSet<String>();
        Enumeration<URL> dirs = DBManager.class.getClassLoader().getResources("db");
        while (dirs.hasMoreElements())
        {
            URL u = dirs.nextElement();
            if (u.getProtocol().equals("file"))
            {
                // Only "%20" is decoded, so a path with spaces still resolves.
                String[] files = new File(u.getPath().replace("%20", " ")).list();
                for (String f : files == null ? new String[0] : files)
                    if (f.endsWith(".sql"))
                        names.add("db/" + f);
            }
            else if (u.getProtocol().equals("jar"))
            {
                Enumeration<JarEntry> e = ((JarURLConnection) u.openConnection()).getJarFile().entries();
                while (e.hasMoreElements())
                {
                    String n = e.nextElement().getName();
                    // Only files directly under db/ count: "db/01-a.sql" is taken, "db/x/02.sql"
                    // is not.
                    if (n.startsWith("db/") && n.endsWith(".sql") && n.indexOf('/', 3) < 0)
                        names.add(n);
                }
            }
        }
        return names;
    }
}
