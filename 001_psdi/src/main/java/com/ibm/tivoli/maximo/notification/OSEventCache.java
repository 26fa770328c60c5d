package com.ibm.tivoli.maximo.notification;

import java.sql.SQLException;
import java.util.List;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The events of the object structures (OSEVENT), read from the database when asked for.
 */
public class OSEventCache {

	private static final OSEventCache instance = new OSEventCache();

	public static OSEventCache getInstance() {
		return instance;
	}

	/**
	 * The event of the structure, or null.
	 */
	public OSEventInfo getEventInfo(String osName, String eventName) throws MXException {
		// Both names are matched upper-cased. If rows repeat, only the first is used.
		List<Object[]> rows = query("select messagetemplate, templatename, msgtopic, usewith from osevent where intobjectname = ? and eventname = ?",
				osName.toUpperCase(), eventName.toUpperCase());
		if (rows.isEmpty()) {
			return null;
		}
		Object[] r = rows.get(0);
		// The info carries the upper-cased names, not the names as passed.
		return new OSEventInfo(osName.toUpperCase(), eventName.toUpperCase(), (String) r[0], (String) r[1], (String) r[2], (String) r[3]);
	}

	/**
	 * The description of the event (its language row when there is one, else the base one).
	 */
	public String getEventDesc(String osName, String eventName, String langCode) throws MXException {
		// coalesce falls back to the base description when there is no row for the language, or
		// when that row's description is null.
		List<Object[]> rows = query("select coalesce((select l.description from l_osevent l where l.ownerid = e.oseventid and l.langcode = ?), e.description)"
				+ " from osevent e where e.intobjectname = ? and e.eventname = ?", langCode, osName.toUpperCase(), eventName.toUpperCase());
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/**
	 * Shared with MessageTemplateCache. An SQLException becomes an MXSystemException that carries
	 * the SQL message as its parameter.
	 */
	static List<Object[]> query(String sql, Object... values) throws MXException {
		try {
			return DBManager.query(sql, values);
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		}
	}
}
