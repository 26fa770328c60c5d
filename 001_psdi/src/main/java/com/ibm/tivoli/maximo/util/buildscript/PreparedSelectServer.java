package com.ibm.tivoli.maximo.util.buildscript;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps the prepared statements of repeated selects by their SQL, so that a select keyed by the
 * values of an AttributeStorage is prepared once.
 */
public class PreparedSelectServer
{
	private Connection con;
	private HashMap<String, PreparedStatement> statements = new HashMap<String, PreparedStatement>();

	public PreparedSelectServer(Connection con)
	{
		this.con = con;
	}

	/**
	 * The select with a where clause "name = ?" for each name of the storage (null values as
	 * "is null"), its values bound.
	 */
	public static PreparedStatement setupQuery(PreparedSelectServer pss, String select, AttributeStorage keys) throws SQLException
	{
		StringBuilder sql = new StringBuilder(select);
		String and = " where ";
		for (Iterator<String> i = keys.getNameIterator(); i.hasNext();)
		{
			String name = i.next();
			sql.append(and).append(name).append(keys.isSet(name) ? " = ?" : " is null");
			and = " and ";
		}
		// The full SQL text is the key, so the same names with a different mix of null values make
		// a different statement. A statement taken from the map is rebound below, which replaces
		// the values of its last use.
		PreparedStatement ps = pss.statements.get(sql.toString());
		if (ps == null)
		{
			ps = pss.con.prepareStatement(sql.toString());
			pss.statements.put(sql.toString(), ps);
		}
		// Parameters count from 1, and only set names take one, so getNameIterator has to give the
		// names in the same order both times. With a set, b null and c set, a binds to 1 and c to
		// 2.
		int n = 1;
		for (Iterator<String> i = keys.getNameIterator(); i.hasNext();)
		{
			String name = i.next();
			if (keys.isSet(name))
				ps.setObject(n++, keys.get(name));
		}
		return ps;
	}

	public void close() throws SQLException
	{
		for (PreparedStatement ps : statements.values())
			ps.close();
		statements.clear();
	}
}
