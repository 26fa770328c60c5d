/*
 * Keeps two parallel lists, names and classes, whose positions pair up; AttributeStorage reads
 * both as arrays to load result-set columns by position and to convert the values it sets. Names
 * are stored lower-cased, so every lookup is case-insensitive. A definition comes from name
 * arrays, from a table's column metadata (getTableASD), or from another definition with some names
 * dropped (reduce).
 */
package com.ibm.tivoli.maximo.dbmanage.statement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The names, in order, and classes of the values an AttributeStorage holds; the names double as
 * the columns of a select.
 */
public class AttributeStorageDefinition
{
	/**
	 * Kept the same length as classes; a name added twice stays twice, and lookups find the first.
	 */
	private List<String> names = new ArrayList<String>();
	private List<AttributeClass> classes = new ArrayList<AttributeClass>();

	/**
	 * Every name holds a String.
	 */
	public AttributeStorageDefinition(String[] names)
	{
		for (String n : names)
			addDefinition(n, AttributeClass.String);
	}

	/**
	 * Names and classes pair up by position.
	 */
	public AttributeStorageDefinition(String[] names, AttributeClass[] classes)
	{
		for (int i = 0; i < names.length; i++)
			addDefinition(names[i], classes[i]);
	}

	public void addDefinition(String name, AttributeClass attrClass)
	{
		names.add(name.toLowerCase());
		classes.add(attrClass);
	}

	public boolean hasAttribute(String name)
	{
		return names.contains(name.toLowerCase());
	}

	public AttributeClass getStorageClass(String name)
	{
		int i = names.indexOf(name.toLowerCase());
		return i < 0 ? null : classes.get(i);
	}

	public String[] getNames()
	{
		// A fresh array on each call, so callers can't change the list through it.
		return names.toArray(new String[names.size()]);
	}

	public AttributeClass[] getClasses()
	{
		return classes.toArray(new AttributeClass[classes.size()]);
	}

	/**
	 * The names as a select list, e.g. "objectname, attributename".
	 */
	public String getSelectColumns()
	{
		return String.join(", ", names);
	}

	/**
	 * The columns of a table, each in the class its SQL type reads into.
	 */
	public static AttributeStorageDefinition getTableASD(Connection con, String table) throws SQLException
	{
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[0]);
		Statement s = con.createStatement();
		try
		{
			// The where 1=0 returns no rows; only the metadata is used, to list the columns in
			// table order.
			ResultSet rs = s.executeQuery("select * from " + table.toLowerCase() + " where 1=0");
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				asd.addDefinition(md.getColumnName(i), classOf(md.getColumnType(i), md.getScale(i)));
		}
		finally
		{
			s.close();
		}
		return asd;
	}

	private static AttributeClass classOf(int sqlType, int scale)
	{
		switch (sqlType)
		{
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.INTEGER:
				return AttributeClass.Integer;
			case Types.BIGINT:
				return AttributeClass.Long;
			case Types.NUMERIC:
			case Types.DECIMAL:
				// Scale decides: NUMERIC(10,2) has scale 2 and reads as Double, NUMERIC(12,0)
				// reads as Long.
				return scale > 0 ? AttributeClass.Double : AttributeClass.Long;
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				return AttributeClass.Double;
			case Types.DATE:
				return AttributeClass.Date;
			case Types.TIME:
				return AttributeClass.Time;
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return AttributeClass.DateTime;
			case Types.BOOLEAN:
			case Types.BIT:
				return AttributeClass.Boolean;
			// Text, large objects and any type not listed fall back to String, whose convert turns
			// a Clob into its text.
			default:
				return AttributeClass.String;
		}
	}

	/**
	 * A definition with the given names removed.
	 */
	public static AttributeStorageDefinition reduce(AttributeStorageDefinition asd, String[] remove)
	{
		AttributeStorageDefinition ret = new AttributeStorageDefinition(new String[0]);
		List<String> drop = new ArrayList<String>();
		// Lower-cased to match the stored names, so the names to remove are case-insensitive;
		// names not defined are ignored.
		for (String r : remove)
			drop.add(r.toLowerCase());
		// Reads the private lists of the given definition directly and keeps the original order
		// and classes.
		for (int i = 0; i < asd.names.size(); i++)
			if (!drop.contains(asd.names.get(i)))
				ret.addDefinition(asd.names.get(i), asd.classes.get(i));
		return ret;
	}
}
