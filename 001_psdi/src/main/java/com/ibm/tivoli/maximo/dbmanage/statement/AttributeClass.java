package com.ibm.tivoli.maximo.dbmanage.statement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The Java class an attribute value is held in, and how it is read from a result set column.
 */
public enum AttributeClass
{
	/**
	 * These constant names hide the java.lang types of the same name inside this enum, so the code
	 * below writes java.lang.Integer and the like in full.
	 */
	String, Integer, Long, Double, Boolean, Date, Time, DateTime;

	/**
	 * Reads column col of the current row in this class; null when the column is null.
	 */
	public Object read(ResultSet rs, int col) throws SQLException
	{
		Object o = rs.getObject(col);
		if (o == null)
			return null;
		return convert(o);
	}

	/**
	 * Converts a value of another class to this class: numbers to each other, 0/1 and Y/N to
	 * Boolean, dates to timestamps, anything to its text.
	 */
	public Object convert(Object o)
	{
		if (o == null)
			return null;
		switch (this)
		{
			case Integer:
				// A number is narrowed by Number.intValue (3.9 becomes 3). Text is trimmed and
				// then parsed; text that is not a number throws NumberFormatException.
				return o instanceof Number ? java.lang.Integer.valueOf(((Number) o).intValue()) : java.lang.Integer.valueOf(o.toString().trim());
			case Long:
				return o instanceof Number ? java.lang.Long.valueOf(((Number) o).longValue()) : java.lang.Long.valueOf(o.toString().trim());
			case Double:
				return o instanceof Number ? java.lang.Double.valueOf(((Number) o).doubleValue()) : java.lang.Double.valueOf(o.toString().trim());
			case Boolean:
				if (o instanceof java.lang.Boolean)
					return o;
				if (o instanceof Number)
					return java.lang.Boolean.valueOf(((Number) o).intValue() != 0);
				java.lang.String s = o.toString().trim();
				// Any other text is false, including "N", "false" and the empty string.
				return java.lang.Boolean.valueOf(s.equals("1") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("true"));
			case Date:
			case Time:
			// All three time classes are held as a Timestamp; a day on its own becomes its
			// midnight.
			case DateTime:
				if (o instanceof java.util.Date)
					return new Timestamp(((java.util.Date) o).getTime());
				if (o instanceof java.time.LocalDateTime)
					return Timestamp.valueOf((java.time.LocalDateTime) o);
				if (o instanceof java.time.LocalDate)
					return Timestamp.valueOf(((java.time.LocalDate) o).atStartOfDay());
				// text as those are written: a day alone (yyyy-mm-dd), with its time after a T or a space
				java.lang.String t = o.toString().trim();
				if (t.length() == 10)
					return Timestamp.valueOf(java.time.LocalDate.parse(t).atStartOfDay());
				// Other text must be in the Timestamp.valueOf form yyyy-mm-dd hh:mm:ss[.f];
				// anything else throws IllegalArgumentException.
				return t.indexOf('T') == 10 ? Timestamp.valueOf(java.time.LocalDateTime.parse(t)) : Timestamp.valueOf(t);
			default:
				if (o instanceof java.sql.Clob)
				{
					try
					{
						java.sql.Clob c = (java.sql.Clob) o;
						// Clob positions start at 1.
						return c.getSubString(1, (int) c.length());
					}
					catch (SQLException e)
					{
						// convert declares no SQLException, so a failed Clob read is rethrown
						// unchecked.
						throw new IllegalStateException(e);
					}
				}
				return o.toString();
		}
	}
}
