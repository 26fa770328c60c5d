/*
 * Wraps a JDBC Connection so that the statements it hands out report their SQL and outcome to one
 * LogSQL shared by every instance, while most methods simply pass through to the wrapped
 * connection. The createStatement overloads return LoggingStatement wrappers. The one-argument
 * prepareStatement returns a dynamic proxy that records bound values and logs around each run.
 * Commit logs itself as a statement. The log must be set through setSQLLog before anything is
 * written; ScriptDBConnect does this just before it wraps a new connection.
 */
package com.ibm.tivoli.maximo.dbmanage.connection;

import com.ibm.tivoli.maximo.dbmanage.LogSQL;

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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Wraps a Connection so that the statements it creates report the SQL they run, and the result
 * of each, to the SQL log (a LogSQL) the tools set up.
 */
public class LoggingConnection implements Connection
{
	/** Where the statements of every logging connection are reported; none when null. */
	private static LogSQL sqlLog = null;

	/**
	 * Every call not handled specially here goes to this connection; it is protected so that
	 * subclasses can reach the underlying connection directly.
	 */
	protected Connection delegate;

	public LoggingConnection(Connection delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Static, so the log is replaced for every LoggingConnection at once, including those already
	 * open; passing null stops all logging.
	 */
	public static void setSQLLog(LogSQL log)
	{
		sqlLog = log;
	}

	/**
	 * Reports one event (SQLlog.execute, SQLlog.query, SQLlog.result, ...) to the SQL log.
	 */
	public static void log(String loggerName, Object msg)
	{
		if (sqlLog != null)
			sqlLog.info(loggerName, msg);
	}

	/**
	 * The connection this one wraps.
	 */
	public Connection getDelegate()
	{
		return delegate;
	}

	/**
	 * Commits, logged as a "commit" statement.
	 */
	public void commit() throws SQLException
	{
		log("SQLlog.execute", "commit");
		// Starts as FALSE so that when the wrapped commit throws, the finally block logs false and
		// the exception still reaches the caller; a commit thus writes "commit" under
		// SQLlog.execute and then true or false under SQLlog.result.
		Boolean success = Boolean.FALSE;
		try
		{
			delegate.commit();
			success = Boolean.TRUE;
		}
		finally
		{
			log("SQLlog.result", success);
		}
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Checks this wrapper first, so asking for Connection or LoggingConnection yields the
		// wrapper rather than the driver's own connection.
		if (iface.isInstance(this))
			return iface.cast(this);
		return delegate.unwrap(iface);
	}

	public Statement createStatement() throws SQLException
	{
		return new LoggingStatement(delegate.createStatement());
	}

	/**
	 * A prepared statement logged as the statements are: its SQL, the values bound to it
	 * (SQLLog.parameters; not for queries), then its result.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		PreparedStatement ps = delegate.prepareStatement(sql);
		// One list per prepared statement, captured by the proxy below; it lives as long as the
		// statement, so values set for one run stay in place for the next until they are set
		// again.
		java.util.ArrayList<Object> params = new java.util.ArrayList<Object>();
		return (PreparedStatement) java.lang.reflect.Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
				new Class<?>[] { PreparedStatement.class }, (proxy, m, args) -> {
					String name = m.getName();
					// Any setter whose first argument is an Integer and which takes a value is
					// treated as a parameter bind. For example, setString(3, "A") on an empty list
					// pads it to three entries and stores "A" at index 2; setNull records null
					// rather than its SQL type code. One-argument setters such as setFetchSize are
					// not recorded.
					if (name.startsWith("set") && args != null && args.length > 1 && args[0] instanceof Integer)
					{
						while (params.size() < (Integer) args[0])
							params.add(null);
						params.set((Integer) args[0] - 1, name.equals("setNull") ? null : args[1]);
					}
					// Only the no-argument execute methods count as runs. A query logs just its
					// SQL under SQLlog.query; other runs log a copy of the bound values and then
					// the SQL, and the copy keeps later binds from changing what was logged.
					boolean run = args == null && name.startsWith("execute");
					if (run && name.equals("executeQuery"))
						log("SQLlog.query", sql);
					else if (run)
					{
						log("SQLLog.parameters", new java.util.ArrayList<Object>(params));
						log("SQLlog.execute", sql);
					}
					// The result stays FALSE when the call throws. An Integer return such as an
					// update count is logged as it is; any other return, including a ResultSet or
					// the boolean from execute(), is logged as TRUE.
					Object result = Boolean.FALSE;
					try
					{
						Object r = m.invoke(ps, args);
						result = r instanceof Integer ? r : Boolean.TRUE;
						return r;
					}
					catch (java.lang.reflect.InvocationTargetException e)
					{
						// Rethrows the driver's own exception, since letting the reflection
						// wrapper escape would make the proxy throw an
						// UndeclaredThrowableException instead of the SQLException that callers
						// expect.
						throw e.getCause();
					}
					finally
					{
						// The result entry is written only for runs, after both success and
						// failure, so each logged run is followed by its result.
						if (run)
							log("SQLlog.result", result);
					}
				});
	}

	/**
	 * This overload, the other prepareStatement overloads and every prepareCall overload return
	 * the wrapped connection's statements, so nothing they run is logged.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return delegate.prepareCall(sql);
	}

	public String nativeSQL(String sql) throws SQLException
	{
		return delegate.nativeSQL(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		delegate.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException
	{
		return delegate.getAutoCommit();
	}

	public void rollback() throws SQLException
	{
		delegate.rollback();
	}

	public void close() throws SQLException
	{
		delegate.close();
	}

	public boolean isClosed() throws SQLException
	{
		return delegate.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return delegate.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException
	{
		delegate.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException
	{
		return delegate.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException
	{
		delegate.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException
	{
		return delegate.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		delegate.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException
	{
		return delegate.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return delegate.getWarnings();
	}

	public void clearWarnings() throws SQLException
	{
		delegate.clearWarnings();
	}

	public Statement createStatement(int type, int concurrency) throws SQLException
	{
		return new LoggingStatement(delegate.createStatement(type, concurrency));
	}

	public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
	{
		return delegate.prepareStatement(sql, type, concurrency);
	}

	public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException
	{
		return delegate.prepareCall(sql, type, concurrency);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return delegate.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		delegate.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException
	{
		delegate.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException
	{
		return delegate.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException
	{
		return delegate.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		return delegate.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		delegate.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		delegate.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int type, int concurrency, int holdability) throws SQLException
	{
		return new LoggingStatement(delegate.createStatement(type, concurrency, holdability));
	}

	public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException
	{
		return delegate.prepareStatement(sql, type, concurrency, holdability);
	}

	public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException
	{
		return delegate.prepareCall(sql, type, concurrency, holdability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return delegate.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return delegate.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return delegate.prepareStatement(sql, columnNames);
	}

	public Clob createClob() throws SQLException
	{
		return delegate.createClob();
	}

	public Blob createBlob() throws SQLException
	{
		return delegate.createBlob();
	}

	public NClob createNClob() throws SQLException
	{
		return delegate.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return delegate.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException
	{
		return delegate.isValid(timeout);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		delegate.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		delegate.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException
	{
		return delegate.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException
	{
		return delegate.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return delegate.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return delegate.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException
	{
		delegate.setSchema(schema);
	}

	public String getSchema() throws SQLException
	{
		return delegate.getSchema();
	}

	public void abort(Executor executor) throws SQLException
	{
		delegate.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		delegate.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException
	{
		return delegate.getNetworkTimeout();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Matches unwrap: the wrapper's own interfaces are answered first, then the question goes
		// to the wrapped connection.
		return iface.isInstance(this) || delegate.isWrapperFor(iface);
	}
}
