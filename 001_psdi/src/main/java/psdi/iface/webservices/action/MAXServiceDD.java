package psdi.iface.webservices.action;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The callable methods of the services of MAXSERVICE, read from their classes once a service is
 * first asked for.
 */
public class MAXServiceDD
{
	/**
	 * Case-insensitive keys, so "myservice" and "MYSERVICE" find the same entry, matching the
	 * upper() comparison in the query.
	 */
	private static final Map<String, ServiceInfo> services = new TreeMap<String, ServiceInfo>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * The service of this name, or null when MAXSERVICE holds no class for it.
	 */
	public static synchronized ServiceInfo getServiceInfo(String serviceName) throws MXException, RemoteException
	{
		ServiceInfo info = services.get(serviceName);
		if (info == null)
		{
			// A miss queries MAXSERVICE again on every call, so a name with no active row or no
			// loadable class costs a query each time.
			loadServices(serviceName);
			info = services.get(serviceName);
		}
		return info;
	}

	/**
	 * All active services, by name.
	 */
	public static synchronized Map<String, ServiceInfo> getAllServiceInfo() throws MXException, RemoteException
	{
		loadServices(null);
		// Returns the map itself, so later loads add to what the caller holds.
		return services;
	}

	private static void loadServices(String serviceName) throws MXException, RemoteException
	{
		DBManager db = MXServer.getMXServer().getDBManager();
		ConnectionKey key = MXServer.getMXServer().getSystemUserInfo().getConnectionKey();
		Connection con = db.getConnection(key);
		try (PreparedStatement ps = con.prepareStatement(serviceName == null
				? "select servicename, classname from maxservice where active = 1"
				: "select servicename, classname from maxservice where active = 1 and upper(servicename) = ?"))
		{
			if (serviceName != null)
				ps.setString(1, serviceName.toUpperCase());
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					String name = rs.getString(1);
					// An entry already loaded is kept, so a changed class in MAXSERVICE is not
					// picked up.
					if (services.containsKey(name))
						continue;
					try
					{
						services.put(name, new ServiceInfo(Class.forName(rs.getString(2))));
					}
					catch (ClassNotFoundException | LinkageError e)
					{
						// a service whose class is not built offers no actions
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		finally
		{
			// Freed in finally so the connection is given back even when the query or a class load
			// fails.
			db.freeConnection(key);
		}
	}
}
