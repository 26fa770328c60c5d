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
    private DBManager db;
    private Connection con;
    private int spid;

    /**
     * Only DBManager code in this package creates these.
     */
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
     * The raw connection is kept package-private. Outside code holds only the wrapper, so its
     * close goes through DBManager.
     */
    Connection getConnection()
    {
        return con;
    }

    /**
     * This goes straight to the driver and bypasses DBManager, unlike close.
     */
    public void abort(java.util.concurrent.Executor p0) throws SQLException
    {
        con.abort(p0);
    }

    public void clearWarnings() throws SQLException
    {
        con.clearWarnings();
    }

    public void close() throws SQLException
    {
        // Whether the connection really closes is DBManager's decision, not the driver's.
        db.close(this);
    }

    public void commit() throws SQLException
    {
        // This commits everything done on the underlying connection, including work by other
        // holders of the same key.
        con.commit();
    }

    public Array createArrayOf(String p0, Object[] p1) throws SQLException
    {
        return con.createArrayOf(p0, p1);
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
     * The statement belongs to the underlying connection, so its getConnection() returns that, not
     * this wrapper. Closing that connection would bypass DBManager.
     */
    public Statement createStatement() throws SQLException
    {
        return con.createStatement();
    }

    public Statement createStatement(int p0, int p1) throws SQLException
    {
        return con.createStatement(p0, p1);
    }

    public Statement createStatement(int p0, int p1, int p2) throws SQLException
    {
        return con.createStatement(p0, p1, p2);
    }

    public Struct createStruct(String p0, Object[] p1) throws SQLException
    {
        return con.createStruct(p0, p1);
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

    public String getClientInfo(String p0) throws SQLException
    {
        return con.getClientInfo(p0);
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
        // This can be false after close(), while a key still holds the connection.
        return con.isClosed();
    }

    public boolean isReadOnly() throws SQLException
    {
        return con.isReadOnly();
    }

    public boolean isValid(int p0) throws SQLException
    {
        return con.isValid(p0);
    }

    public boolean isWrapperFor(Class<?> p0) throws SQLException
    {
        return con.isWrapperFor(p0);
    }

    public String nativeSQL(String p0) throws SQLException
    {
        return con.nativeSQL(p0);
    }

    public CallableStatement prepareCall(String p0) throws SQLException
    {
        return con.prepareCall(p0);
    }

    public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException
    {
        return con.prepareCall(p0, p1, p2);
    }

    public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException
    {
        return con.prepareCall(p0, p1, p2, p3);
    }

    public PreparedStatement prepareStatement(String p0) throws SQLException
    {
        return con.prepareStatement(p0);
    }

    public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException
    {
        return con.prepareStatement(p0, p1);
    }

    public PreparedStatement prepareStatement(String p0, int p1) throws SQLException
    {
        return con.prepareStatement(p0, p1);
    }

    public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException
    {
        return con.prepareStatement(p0, p1);
    }

    public PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException
    {
        return con.prepareStatement(p0, p1, p2);
    }

    public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException
    {
        return con.prepareStatement(p0, p1, p2, p3);
    }

    public void releaseSavepoint(Savepoint p0) throws SQLException
    {
        con.releaseSavepoint(p0);
    }

    public void rollback() throws SQLException
    {
        con.rollback();
    }

    public void rollback(Savepoint p0) throws SQLException
    {
        con.rollback(p0);
    }

    /**
     * The mode is set on the underlying connection, so it outlasts this wrapper when the
     * connection is kept open.
     */
    public void setAutoCommit(boolean p0) throws SQLException
    {
        con.setAutoCommit(p0);
    }

    public void setCatalog(String p0) throws SQLException
    {
        con.setCatalog(p0);
    }

    public void setClientInfo(java.util.Properties p0) throws SQLClientInfoException
    {
        con.setClientInfo(p0);
    }

    public void setClientInfo(String p0, String p1) throws SQLClientInfoException
    {
        con.setClientInfo(p0, p1);
    }

    public void setHoldability(int p0) throws SQLException
    {
        con.setHoldability(p0);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws SQLException
    {
        con.setNetworkTimeout(p0, p1);
    }

    /**
     * Like auto-commit, this stays on the underlying connection.
     */
    public void setReadOnly(boolean p0) throws SQLException
    {
        con.setReadOnly(p0);
    }

    public Savepoint setSavepoint() throws SQLException
    {
        return con.setSavepoint();
    }

    public Savepoint setSavepoint(String p0) throws SQLException
    {
        return con.setSavepoint(p0);
    }

    public void setSchema(String p0) throws SQLException
    {
        con.setSchema(p0);
    }

    /**
     * Like auto-commit, this stays on the underlying connection.
     */
    public void setTransactionIsolation(int p0) throws SQLException
    {
        con.setTransactionIsolation(p0);
    }

    public void setTypeMap(java.util.Map<String, Class<?>> p0) throws SQLException
    {
        con.setTypeMap(p0);
    }

    public <T> T unwrap(Class<T> p0) throws SQLException
    {
        // The driver answers this; the wrapper adds nothing.
        return con.unwrap(p0);
    }
}
