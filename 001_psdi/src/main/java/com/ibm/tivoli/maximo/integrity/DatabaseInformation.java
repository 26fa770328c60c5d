package com.ibm.tivoli.maximo.integrity;

import com.ibm.tivoli.maximo.dbmanage.MaximoDatabaseInfo;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ServerType;
import com.ibm.tivoli.maximo.dbmanage.connection.MTConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import psdi.configure.Util;

/**
 * What the integrity checks and the database tools need to know about the database behind a
 * connection: its platform, its version level, multitenancy and the metadata tables it has.
 */
public class DatabaseInformation implements MaximoDatabaseInfo
{
	private Connection con;
	private String schema = null;
	private ServerType serverType = null;
	/**
	 * A null ServerType or Boolean field means not yet read; each is read from the database at
	 * most once per instance.
	 */
	private Boolean preMerlin = null;
	private Boolean mtEnabled = null;
	private boolean pendingChanges = false;
	private HashMap<String, Boolean> extensions = new HashMap<String, Boolean>();

	public DatabaseInformation(Connection con)
	{
		this.con = con;
	}

	public Connection getConnection()
	{
		return con;
	}

	public String getSchema()
	{
		return schema;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}

	public ServerType getServerType() throws SQLException
	{
		// The platform is looked up once and reused by every isX call.
		if (serverType == null)
			serverType = ServerType.findServerType(con);
		return serverType;
	}

	public boolean isOracle()
	{
		return is(ServerType.Oracle);
	}

	public boolean isSQLServer()
	{
		return is(ServerType.SQLServer);
	}

	public boolean isDB2()
	{
		return is(ServerType.DB2);
	}

	private boolean is(ServerType t)
	{
		try
		{
			return getServerType() == t;
		}
		catch (SQLException e)
		{
			// The SQLException is rethrown unchecked so isOracle, isSQLServer and isDB2 need no
			// throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True for a database of the releases before the object metadata (MAXOBJECT) existed.
	 */
	public boolean isPreMerlin() throws SQLException
	{
		if (preMerlin == null)
			preMerlin = Boolean.valueOf(!hasTable("MAXOBJECT"));
		return preMerlin.booleanValue();
	}

	/**
	 * True when MAXVARS MTENABLED is 1.
	 */
	public boolean isMTEnabled() throws SQLException
	{
		if (mtEnabled == null)
			mtEnabled = Boolean.valueOf(hasTable("MAXVARS") && SQLUtility.exists(con, "select 1 from maxvars where varname = 'MTENABLED' and varvalue = '1'"));
		return mtEnabled.booleanValue();
	}

	/**
	 * The multitenant connection this information reads through; null when there is none.
	 */
	public MTConnection getMTConnection() throws SQLException
	{
		// isWrapperFor is asked first, so a plain connection gives null rather than an exception
		// from unwrap.
		return con.isWrapperFor(MTConnection.class) ? con.unwrap(MTConnection.class) : null;
	}

	public boolean hasTable(String table) throws SQLException
	{
		// The name is upper-cased; a null schema leaves the lookup unrestricted by schema. "BASE
		// TABLE" covers drivers that report tables under that type.
		ResultSet rs = con.getMetaData().getTables(null, schema, table.toUpperCase(), new String[] { "TABLE", "BASE TABLE" });
		try
		{
			return rs.next();
		}
		finally
		{
			// The result set is closed even when next() fails.
			rs.close();
		}
	}

	public boolean hasTableColumn(String table, String column) throws SQLException
	{
		ResultSet rs = con.getMetaData().getColumns(null, schema, table.toUpperCase(), column.toUpperCase());
		try
		{
			return rs.next();
		}
		finally
		{
			rs.close();
		}
	}

	/**
	 * True when the object of the table has extended (tenant-added) attributes.
	 */
	public boolean hasExtension(String table) throws SQLException
	{
		// Answers are cached under the name as given, so "asset" and "ASSET" are separate entries
		// although both query ASSET.
		Boolean has = extensions.get(table);
		if (has == null)
		{
			// A database whose MAXATTRIBUTE has no EXTENDED column has no extensions.
			has = Boolean.valueOf(hasTableColumn("MAXATTRIBUTE", "EXTENDED")
					&& SQLUtility.exists(con, "select 1 from maxattribute where entityname = ? and extended = 1", table.toUpperCase()));
			extensions.put(table, has);
		}
		return has.booleanValue();
	}

	public void resetHasExtension()
	{
		// Call after extended attributes change; cached answers are otherwise kept for the life of
		// the instance.
		extensions.clear();
	}

	public void setPendingChanges(boolean pending)
	{
		pendingChanges = pending;
	}

	public boolean hasPendingChanges()
	{
		return pendingChanges;
	}

	/**
	 * The internal value (maxvalue) of a synonym value of the domain; the value itself when the
	 * domain does not list it.
	 */
	public String getSynonymMaxValue(String value, String domainid) throws SQLException
	{
		String maxvalue = SQLUtility.selectFirstString(con, "select maxvalue from synonymdomain where domainid = ? and value = ?", domainid, value);
		return maxvalue == null ? value : maxvalue;
	}

	/**
	 * The default synonym value for an internal value of the domain; null when none.
	 */
	public String getDefaultSynonym(String domainid, String maxvalue) throws SQLException
	{
		return SQLUtility.selectFirstString(con, "select value from synonymdomain where domainid = ? and maxvalue = ? and defaults = 1", domainid, maxvalue);
	}

	/**
	 * The version the database was last upgraded to (MAXVARS MAXUPG), "" when not known.
	 */
	public String getMaxUpgVersion() throws SQLException
	{
		String v = SQLUtility.selectFirstString(con, "select varvalue from maxvars where varname = ?", "MAXUPG");
		// An empty string rather than null, so callers such as isV510 can call startsWith
		// directly.
		return v == null ? "" : v;
	}

	public boolean isV510()
	{
		try
		{
			return getMaxUpgVersion().startsWith("V510");
		}
		catch (SQLException e)
		{
			// A failed read counts as not V510.
			return false;
		}
	}

	/**
	 * True on DB2 when MAXVARS VARGRAPHIC is 1.
	 */
	public boolean isUsingVarGraphic()
	{
		try
		{
			return isDB2() && "1".equals(SQLUtility.selectFirstString(con, "select varvalue from maxvars where varname = ?", "VARGRAPHIC"));
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	/**
	 * MAXVARS VARCHARMULTIPLE on DB2 (bytes per character), else 1.
	 */
	public int getVarCharMultiple()
	{
		if (!isDB2())
			return 1;
		try
		{
			String v = SQLUtility.selectFirstString(con, "select varvalue from maxvars where varname = ?", "VARCHARMULTIPLE");
			// A missing value gives 1; a value that is not a number throws NumberFormatException.
			return v == null ? 1 : Integer.parseInt(v.trim());
		}
		catch (SQLException e)
		{
			// A failed read gives 1.
			return 1;
		}
	}

	public int getMaxVarCharLength()
	{
		// Platforms other than SQL Server and DB2 get 4000.
		if (isSQLServer())
			return 8000;
		if (isDB2())
			return 32672;
		return 4000;
	}

	/**
	 * The length the metadata gives INTEGER and SMALLINT attributes.
	 */
	public int getIntegerLength()
	{
		return 12;
	}

	public Util getUtil()
	{
		return new Util(con, null, schema);
	}

	/**
	 * The views the database holds.
	 */
	public List<String> getNavtiveViewList() throws SQLException
	{
		// getServerType is cached, so asking twice costs no second lookup.
		if (getServerType() == ServerType.DB2)
			return SQLUtility.listAllStrings(con, "select tabname from syscat.tables where type = 'V' and tabschema = CURRENT schema");
		if (getServerType() == ServerType.Oracle)
			return SQLUtility.listAllStrings(con, "select view_name from user_views");
		// Any other platform is queried through sys.views; names are upper-cased.
		return SQLUtility.listAllStrings(con, "select upper(name) from sys.views");
	}

	/**
	 * The views the metadata defines.
	 */
	public List<String> getMaximoViewList() throws SQLException
	{
		return SQLUtility.listAllStrings(con, "select entityname from maxobject where isview = 1 and entityname is not null");
	}
}
