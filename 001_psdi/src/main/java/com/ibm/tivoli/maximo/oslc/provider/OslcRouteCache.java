/*
 * Loads every OSLCROUTE row once into a map keyed "METHOD|route", with the method upper-cased and
 * the route lower-cased, and answers lookups from that map. getRouteInfo folds its arguments the
 * same way, so the keys match. getRoutes is synchronized: the first caller reads the table and
 * later callers get the same map, which nothing reloads.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The routes of the JSON REST API (OSLCROUTE), by "METHOD|route", read once.
 */
public class OslcRouteCache
{
	private static final OslcRouteCache instance = new OslcRouteCache();

	/**
	 * Stays null until the first successful getRoutes and is never replaced after that, so later
	 * table changes are not seen.
	 */
	private Map<String, RouteInfo> routes = null;

	public static OslcRouteCache getInstance()
	{
		return instance;
	}

	/**
	 * The route of the first path segment for the HTTP method, or null.
	 */
	public RouteInfo getRouteInfo(String route, String httpMethod) throws MXException, RemoteException
	{
		// For example, ("WorkOrder", "get") looks up "GET|workorder".
		return getRoutes().get(httpMethod.toUpperCase() + "|" + route.toLowerCase());
	}

	public RouteInfo getPOSTRouteInfo(String route) throws MXException, RemoteException
	{
		return getRouteInfo(route, "POST");
	}

	public synchronized Map<String, RouteInfo> getRoutes() throws MXException, RemoteException
	{
		if (routes != null)
			return routes;
		Map<String, RouteInfo> loaded = new LinkedHashMap<String, RouteInfo>();
		DBManager db = MXServer.getMXServer().getDBManager();
		ConnectionKey key = MXServer.getMXServer().getSystemUserInfo().getConnectionKey();
		Connection con = db.getConnection(key);
		// Rows come in route order, which the LinkedHashMap keeps; when two rows fold to the same
		// key, the later row replaces the earlier one.
		try (PreparedStatement ps = con.prepareStatement("select route, httpmethod, implclass, sigapp, sigoption from oslcroute order by route");
				ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				RouteInfo info = new RouteInfo(rs.getString(1).toLowerCase(), rs.getString(2).toUpperCase(), rs.getString(3), rs.getString(4), rs.getString(5));
				loaded.put(info.getHttpMethod() + "|" + info.getRoute(), info);
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		finally
		{
			// The connection is freed whether the query succeeds or fails.
			db.freeConnection(key);
		}
		// Set only after a full read, so a failed load leaves the field null and the next call
		// tries again.
		routes = loaded;
		return routes;
	}
}
