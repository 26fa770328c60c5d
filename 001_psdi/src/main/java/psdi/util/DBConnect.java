package psdi.util;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class DBConnect
{

	/**
	 * Shorthand for a connection without SSL settings; all three SSL arguments are passed as null.
	 */
	public static Connection getConnection(String url,
			String user,
			String password,
			String schemaOwner
			) throws Exception
	{
		return getConnection(url, user, password, schemaOwner,null,null,null);
	}
	
	// schema selection is handled for Oracle and DB2 only
	public static Connection getConnection(String url,
			String user,
			String password,
			String schemaOwner,
			String sslConnection,
			String sslTrustStoreLocation,
			String sslTrustStorePassword
			) throws Exception
	{
		
		Properties properties = new Properties();
		properties.put("user", user);
		properties.put("password", password);
		Connection con;
		// check for DB2 with certificate based connection
		// To be able to use DB2 SSL connection we have to set the 'sslConnection' property to 'true'
		// then specify a target trust store location containing the certificate public key
		if (url.indexOf("jdbc:db2") != -1)
		{
			// SSL properties are added only when the flag is exactly "true"; any other value,
			// including "TRUE", leaves the connection plain.
			if (sslConnection != null && sslConnection.equals("true"))
			{
				properties.put("sslConnection", sslConnection);
				properties.put("sslTrustStoreLocation", sslTrustStoreLocation);
				properties.put("sslTrustStorePassword", sslTrustStorePassword);
			}
			// DB2 connects through a Properties object so the driver can read the SSL keys
			// alongside user and password.
			con = DriverManager.getConnection(url, properties);
		}
		else  // other database types should work in the normal way
		{
			con = DriverManager.getConnection(url, user, password);
		}

		// Auto-commit is off on every connection returned here, so callers must commit or roll
		// back themselves.
		con.setAutoCommit(false);
		
		String dbVendor = con.getMetaData().getDatabaseProductName().toUpperCase();
	
		if (dbVendor.contains("ORACLE"))
		{
			if (schemaOwner != null && schemaOwner.trim().length() > 0)
			{
				String sql = "alter session set current_schema = " + schemaOwner;
				SQLUtility.doSql(con, sql);
			}
		}
		else
			if (dbVendor.contains("DB2"))
			{
				if (schemaOwner != null && schemaOwner.trim().length() > 0)
				{
					SQLUtility.doSql(con, "set current schema "+schemaOwner);
					// if the above does not work then try upper case
					try
					{
						// The query is run only to see whether the schema switch took effect; its
						// result is ignored.
						SQLUtility.exists(con, "select 1 from dummy_table");
					} catch (SQLException e)
					{
						// this fails only if you have to use uppercase schema name
						// either depending on the id name that you 
						// use or the configuration of the DB.
						SQLUtility.doSql(con, "set current schema "+schemaOwner.toUpperCase());
					}
				}
			}
		
		// The isolation level is read from the property table after the schema is set, so the
		// table is found in that schema.
		PreparedStatement s = con.prepareStatement("select propvalue from maxpropvalue where propname = 'mxe.db.transaction_isolation'");
		try
		{
			ResultSet rs = s.executeQuery();
			// If the property row is missing, the isolation level is left at the driver default.
			if (rs.next())
			{
				String transIsoStr = rs.getString(1);
				if ((transIsoStr != null) && !transIsoStr.equals(""))
				{
					// An unrecognised non-empty value falls back to SERIALIZABLE, the same as an
					// empty value.
					int transIso = Connection.TRANSACTION_SERIALIZABLE;
					if ( transIsoStr.equalsIgnoreCase("TRANSACTION_NONE"))
					{
						transIso = Connection.TRANSACTION_NONE;
					}
					else if ( transIsoStr.equalsIgnoreCase("TRANSACTION_READ_UNCOMMITTED"))
					{
						transIso = Connection.TRANSACTION_READ_UNCOMMITTED;
					}
					else if ( transIsoStr.equalsIgnoreCase("TRANSACTION_READ_COMMITTED"))
					{
						transIso = Connection.TRANSACTION_READ_COMMITTED;
					}
					else if ( transIsoStr.equalsIgnoreCase("TRANSACTION_REPEATABLE_READ"))
					{
						transIso = Connection.TRANSACTION_REPEATABLE_READ;
					}
					else if ( transIsoStr.equalsIgnoreCase("TRANSACTION_SERIALIZABLE"))
					{
						transIso = Connection.TRANSACTION_SERIALIZABLE;
					}
					con.setTransactionIsolation(transIso);
				}
				else // value not set, default is "SERIALIZABLE"
				{
					con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
				}
			}
		}
		catch (Exception e)	// Err, not much to do so just go with the recommended and default JAVA isolation level
		{
			// Any failure reading the property, such as a missing table, falls back to
			// READ_COMMITTED rather than SERIALIZABLE.
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		}
		finally
		{
			if (s != null)
			s.close();
		}

		return con;
	}

}
