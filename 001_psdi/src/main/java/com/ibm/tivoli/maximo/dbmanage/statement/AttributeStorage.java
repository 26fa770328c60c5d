package com.ibm.tivoli.maximo.dbmanage.statement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The values of one row, by the names of its AttributeStorageDefinition; each value is kept in
 * the class the definition gives it.
 */
public class AttributeStorage
{
	private AttributeStorageDefinition asd;
	/**
	 * Keys are lower case, and every accessor lowers the name it is given, so names match whatever
	 * their case.
	 */
	private HashMap<String, Object> values = new HashMap<String, Object>();

	public AttributeStorage(AttributeStorageDefinition asd)
	{
		this.asd = asd;
	}

	public AttributeStorageDefinition getDefinition()
	{
		return asd;
	}

	/**
	 * Reads the current row of the result set, column i + 1 into the i-th name.
	 */
	public void loadFromResultSet(ResultSet rs) throws SQLException
	{
		AttributeClass[] classes = asd.getClasses();
		String[] names = asd.getNames();
		// Values are matched by position, so the select must list the columns in definition order,
		// as getSelectColumns writes them.
		for (int i = 0; i < names.length; i++)
			values.put(names[i], classes[i].read(rs, i + 1));
	}

	/**
	 * Takes the values of the names both storages define.
	 */
	public void copyFromStorage(AttributeStorage from)
	{
		// hasAttribute checks only the definition. A name that from defines but never set is
		// copied as null, and holds then reports it as set here.
		for (String name : asd.getNames())
			if (from.hasAttribute(name))
				set(name, from.get(name));
	}

	public boolean hasAttribute(String name)
	{
		return asd.hasAttribute(name);
	}

	public Iterator<String> getNameIterator()
	{
		return Arrays.asList(asd.getNames()).iterator();
	}

	public AttributeClass getAttrClass(String name)
	{
		return asd.getStorageClass(name);
	}

	/**
	 * Sets a defined name; the value is converted to the name's class.
	 */
	public void set(String name, Object value)
	{
		AttributeClass c = asd.getStorageClass(name);
		if (c == null)
			throw new IllegalArgumentException("Attribute " + name + " is not defined.");
		// Converting on the way in keeps each value in its defined class. Text that cannot be
		// converted throws here, when it is set.
		values.put(name.toLowerCase(), c.convert(value));
	}

	public void clear(String name)
	{
		// After clear, holds is false. After set(name, null), holds stays true.
		values.remove(name.toLowerCase());
	}

	/**
	 * True when the name was given a value, null included.
	 */
	public boolean holds(String name)
	{
		return values.containsKey(name.toLowerCase());
	}

	public boolean isSet(String name)
	{
		return values.get(name.toLowerCase()) != null;
	}

	public boolean isNull(String name)
	{
		return !isSet(name);
	}

	public Object get(String name)
	{
		return values.get(name.toLowerCase());
	}

	public String getString(String name)
	{
		Object o = get(name);
		return o == null ? null : o.toString();
	}

	public Integer getInt(String name)
	{
		// Converts again when read, so a String attribute holding "12" gives 12; text that is not
		// a number throws.
		return (Integer) AttributeClass.Integer.convert(get(name));
	}

	public Integer getIntegerObject(String name)
	{
		return getInt(name);
	}

	public Long getLong(String name)
	{
		return (Long) AttributeClass.Long.convert(get(name));
	}

	/**
	 * False when the value is not set.
	 */
	public Boolean getBoolean(String name)
	{
		Boolean b = getBooleanObject(name);
		return b == null ? Boolean.FALSE : b;
	}

	public Boolean getBooleanObject(String name)
	{
		return (Boolean) AttributeClass.Boolean.convert(get(name));
	}

	public Timestamp getTimestamp(String name)
	{
		return (Timestamp) AttributeClass.DateTime.convert(get(name));
	}

	public String toString()
	{
		return values.toString();
	}
}
