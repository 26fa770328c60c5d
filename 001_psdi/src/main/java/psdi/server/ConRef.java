/*
 * Wraps one driver connection and forwards every JDBC call to it unchanged, except close, which
 * goes back to the owning DBManager. DBManager builds each wrapper in getConnection, keeps it in
 * its in-use map or free list, and reaches the driver connection through getConnection() to test
 * isClosed, commit or roll back on the last freeConnection, and close it. The same wrapper, with
 * its number, is reused by whichever key takes it from the free list next.
 */
package psdi.server;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;

/**
 * A pooled connection handed out by DBManager: the database connection with the number the
 * pool gave it (its SPID). Closing it returns nothing to the pool; DBManager.freeConnection does.
 * A connection that a key still holds stays open when closed, for the other users of that key.
 */
public class ConRef implements Connection
{
    /**
     * The manager that handles close; it owns the pool this wrapper sits in.
     */
    private DBManager db;
    /**
     * The driver connection that receives each forwarded call; it is opened by
     * DBManager.newConnection with auto-commit off.
     */
    private Connection con;
    /**
     * Set from DBManager's counter, which starts at 1 and grows by one for each new driver
     * connection, so the first three opened are 1, 2 and 3. A reused wrapper keeps its number.
     */
    private int spid;

    ConRef(DBManager db, Connection con, int spid)
    {
        this.db = db;
        this.con = con;
        this.spid = spid;
    }

    public int getSPID()
    {
        return spid;
    }

    /**
     * Package-private so that DBManager can act on the driver connection directly, bypassing the
     * close rule of this wrapper.
     */
    Connection getConnection()
    {
        return con;
    }

    /**
     * Goes straight to the driver, not through DBManager. DBManager's getConnection drops closed
     * wrappers from the free list, and freeConnection does not return a closed connection to it.
     */
    public void abort(java.util.concurrent.Executor executor) throws SQLException
    {
        con.abort(executor);
    }

    public void clearWarnings() throws SQLException
    {
        con.clearWarnings();
    }

    /**
     * DBManager.close returns at once while any key maps to this wrapper. Otherwise it takes the
     * wrapper off the free list and closes the driver connection, so a pooled wrapper closed this
     * way is never handed out again.
     */
    public void close() throws SQLException
    {
        db.close(this);
    }

    /**
     * Commits the work of every holder of the key, because all calls of one key share this
     * connection until its last freeConnection.
     */
    public void commit() throws SQLException
    {
        con.commit();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        return con.createArrayOf(typeName, elements);
    }

    public Blob createBlob() throws SQLException
    {
        return con.createBlob();
    }

    public Clob createClob() throws SQLException
    {
        return con.createClob();
    }

    public NClob createNClob() throws SQLException
    {
        return con.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        return con.createSQLXML();
    }

    /**
     * Statements are made by the driver connection, so their getConnection returns that connection
     * and not this wrapper.
     */
    public Statement createStatement() throws SQLException
    {
        return con.createStatement();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return con.createStatement(resultSetType, resultSetConcurrency);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        return con.createStruct(typeName, attributes);
    }

    public boolean getAutoCommit() throws SQLException
    {
        return con.getAutoCommit();
    }

    public String getCatalog() throws SQLException
    {
        return con.getCatalog();
    }

    public java.util.Properties getClientInfo() throws SQLException
    {
        return con.getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException
    {
        return con.getClientInfo(name);
    }

    public int getHoldability() throws SQLException
    {
        return con.getHoldability();
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        return con.getMetaData();
    }

    public int getNetworkTimeout() throws SQLException
    {
        return con.getNetworkTimeout();
    }

    public String getSchema() throws SQLException
    {
        return con.getSchema();
    }

    public int getTransactionIsolation() throws SQLException
    {
        return con.getTransactionIsolation();
    }

    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return con.getTypeMap();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return con.getWarnings();
    }

    public boolean isClosed() throws SQLException
    {
        return con.isClosed();
    }

    public boolean isReadOnly() throws SQLException
    {
        return con.isReadOnly();
    }

    public boolean isValid(int timeout) throws SQLException
    {
        return con.isValid(timeout);
    }

    /**
     * Answers for the driver's connection, not for this wrapper.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return con.isWrapperFor(iface);
    }

    public String nativeSQL(String sql) throws SQLException
    {
        return con.nativeSQL(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return con.prepareCall(sql);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return con.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return con.prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        return con.prepareStatement(sql, columnNames);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        return con.prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        return con.prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return con.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        con.releaseSavepoint(savepoint);
    }

    /**
     * Without a commit, the last freeConnection of a key also rolls back, unless the key commits
     * on free.
     */
    public void rollback() throws SQLException
    {
        con.rollback();
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
        con.rollback(savepoint);
    }

    /**
     * The pool does not reset this on free, so a change stays with the connection for the next key
     * that takes it.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        con.setAutoCommit(autoCommit);
    }

    public void setCatalog(String catalog) throws SQLException
    {
        con.setCatalog(catalog);
    }

    public void setClientInfo(java.util.Properties properties) throws SQLClientInfoException
    {
        con.setClientInfo(properties);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        con.setClientInfo(name, value);
    }

    public void setHoldability(int holdability) throws SQLException
    {
        con.setHoldability(holdability);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException
    {
        con.setNetworkTimeout(executor, milliseconds);
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        con.setReadOnly(readOnly);
    }

    public Savepoint setSavepoint() throws SQLException
    {
        return con.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        return con.setSavepoint(name);
    }

    public void setSchema(String schema) throws SQLException
    {
        con.setSchema(schema);
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        con.setTransactionIsolation(level);
    }

    public void setTypeMap(java.util.Map<String, Class<?>> map) throws SQLException
    {
        con.setTypeMap(map);
    }

    /**
     * A driver connection unwrapped here closes without passing through DBManager.close.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return con.unwrap(iface);
    }
}
