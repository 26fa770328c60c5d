/*
 * Loads object structures from the database into a name-keyed map, held as one shared instance in
 * the server's cache registry. init and reload rebuild the whole map, reload(key) replaces one
 * entry, and load builds each MosInfo with its tree of objects and their column rules from three
 * tables. The rows helper runs each query and returns its rows as maps keyed by upper-cased column
 * label. Every method that reads or changes the map synchronizes on the instance.
 */
package psdi.iface.mos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import psdi.mbo.MaximoCache;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The object structures of the database (MAXINTOBJECT, MAXINTOBJDETAIL, MAXINTOBJCOLS), by name.
 */
public class ObjectStructureCache implements MaximoCache {

	public static final String CACHE_NAME = "OBJECTSTRUCTURE";

	private Map<String, MosInfo> allMos = new TreeMap<String, MosInfo>();

	/**
	 * Locking on the MXServer object means two threads reaching this first at the same moment
	 * register a single instance; later calls get the registered one. A failure to register
	 * surfaces as an unchecked IllegalStateException.
	 */
	public static ObjectStructureCache getInstance() {
		MXServer server = MXServer.getMXServer();
		synchronized (server) {
			ObjectStructureCache cache = (ObjectStructureCache) server.getFromMaximoCache(CACHE_NAME);
			if (cache == null) {
				cache = new ObjectStructureCache();
				try {
					server.addToMaximoCache(CACHE_NAME, cache);
				} catch (MXException e) {
					throw new IllegalStateException(e);
				}
			}
			return cache;
		}
	}

	public String getName() {
		return CACHE_NAME;
	}

	/**
	 * Builds a fresh map of every structure row, each keyed by the name stored in its row.
	 */
	public synchronized void init() throws MXException {
		allMos = new TreeMap<String, MosInfo>();
		for (Map<String, Object> row : rows("select * from maxintobject", null)) {
			MosInfo mosInfo = load(row);
			allMos.put(mosInfo.getIntObjectName(), mosInfo);
		}
	}

	public void reload() throws MXException {
		init();
	}

	/**
	 * The entry is removed before the query, so a structure that no longer exists in the database
	 * drops out of the cache and stays absent.
	 */
	public synchronized void reload(String key) throws MXException {
		String name = key.toUpperCase();
		allMos.remove(name);
		for (Map<String, Object> row : rows("select * from maxintobject where intobjectname = ?", name)) {
			allMos.put(name, load(row));
		}
	}

	/**
	 * The object structure of the name, or null.
	 */
	public synchronized MosInfo getMosInfo(String name) {
		return name == null ? null : allMos.get(name.toUpperCase());
	}

	/**
	 * A copy lets callers iterate without holding the lock; the MosInfo objects in it are the
	 * cached ones.
	 */
	public synchronized Map<String, MosInfo> getAllMos() {
		return new TreeMap<String, MosInfo>(allMos);
	}

	private MosInfo load(Map<String, Object> row) throws MXException {
		MosInfo mosInfo = new MosInfo(row);
		String name = mosInfo.getIntObjectName();
		// A first pass creates every object in objectorder, keyed by object name, so the second
		// pass can link a child to its parent whatever their order.
		Map<String, MosDetailInfo> byObject = new LinkedHashMap<String, MosDetailInfo>();
		List<Map<String, Object>> details = rows("select * from maxintobjdetail where intobjectname = ? order by objectorder", name);
		for (Map<String, Object> detailRow : details) {
			MosDetailInfo detail = new MosDetailInfo(detailRow);
			byObject.put(detail.getObjectName(), detail);
		}
		for (Map<String, Object> detailRow : details) {
			String parent = (String) detailRow.get("PARENTOBJNAME");
			MosDetailInfo detail = byObject.get(detailRow.get("OBJECTNAME"));
			if (parent != null) {
				detail.setParentInfo(byObject.get(parent));
			}
		}
		// Objects go to the MosInfo in objectorder; addDetail takes each one flagged as primary
		// table as the primary object.
		for (MosDetailInfo detail : byObject.values()) {
			mosInfo.addDetail(detail);
		}
		for (Map<String, Object> colRow : rows("select objectname, name, type from maxintobjcols where intobjectname = ?", name)) {
			MosDetailInfo detail = byObject.get(colRow.get("OBJECTNAME"));
			// Column rows whose object is not part of the structure are ignored.
			if (detail != null) {
				detail.addColumnRule((String) colRow.get("NAME"), (String) colRow.get("TYPE"));
			}
		}
		return mosInfo;
	}

	/**
	 * The name, when given, is bound as the query's single parameter. Each call opens its own
	 * connection and closes it in the finally block; an SQLException becomes an MXSystemException
	 * carrying its message.
	 */
	private static List<Map<String, Object>> rows(String sql, String name) throws MXException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try {
			Connection con = DBManager.server().newConnection();
			try {
				PreparedStatement ps = con.prepareStatement(sql);
				if (name != null) {
					ps.setString(1, name);
				}
				ResultSet rs = ps.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						// Labels are upper-cased so callers can read "INTOBJECTNAME" whatever case
						// the driver reports.
						row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
					}
					rows.add(row);
				}
				ps.close();
			} finally {
				con.close();
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		}
		return rows;
	}
}
