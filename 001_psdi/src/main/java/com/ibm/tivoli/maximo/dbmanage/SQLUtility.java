package com.ibm.tivoli.maximo.dbmanage;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs SQL text on a connection and reads the results into strings, numbers or AttributeStorage
 * rows. Text built for callers that join it to their own SQL and run it here holds its values
 * as marks (bind): each is bound as a parameter when the text runs.
 */
public class SQLUtility
{
	/** A quoted literal (left as it is), a value's mark, or a plain ? mark. */
	private static final Pattern MARK = Pattern.compile("'(?:[^']|'')*'|\\?(?:\\{([SNT])([A-Za-z0-9_-]*)\\})?");

	/**
	 * The mark of a value in SQL text: ?{ then S (text), N (number; a flag is 1 or 0) or T (a
	 * time, in milliseconds), the value's text in Base64 and }. Null is the text null.
	 */
	public static String bind(Object value)
	{
		// Null becomes the SQL word null rather than a mark, so it adds no bound parameter.
		if (value == null)
			return "null";
		// Dates, Timestamps included, are T; numbers and booleans are N; anything else is bound as
		// its toString text (S).
		char type = value instanceof java.util.Date ? 'T' : value instanceof Number || value instanceof Boolean ? 'N' : 'S';
		String text = type == 'T' ? String.valueOf(((java.util.Date) value).getTime())
				: value instanceof Boolean ? (((Boolean) value).booleanValue() ? "1" : "0") : value.toString();
		// URL-safe Base64 without padding uses only letters, digits, - and _, exactly what MARK
		// accepts after the type letter. For example, bind(true) gives ?{NMQ}, since "1" encodes
		// as MQ.
		return "?{" + type + Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "}";
	}

	/**
	 * Runs a statement that returns no rows.
	 */
	public static void doSql(Connection con, String sql) throws SQLException
	{
		// Value marks must go through prepare, which turns them into ? marks. A plain Statement
		// would send the ?{...} text to the database as it is.
		if (sql.contains("?{"))
		{
			// No values are passed, so text holding value marks may not also hold plain ? marks.
			doSql(con, sql, new Object[0]);
			return;
		}
		Statement s = con.createStatement();
		try
		{
			s.execute(sql);
		}
		finally
		{
			s.close();
		}
	}

	/**
	 * Runs a statement with values for its ? marks; the number of rows it changed.
	 */
	public static int doSql(Connection con, String sql, Object... params) throws SQLException
	{
		PreparedStatement s = prepare(con, sql, params);
		try
		{
			return s.executeUpdate();
		}
		finally
		{
			s.close();
		}
	}

	/**
	 * Runs a statement; with ignoreErrors a failure (such as dropping what is not there) is
	 * passed over.
	 */
	public static void doSql(Connection con, String sql, boolean ignoreErrors) throws SQLException
	{
		try
		{
			doSql(con, sql);
		}
		catch (SQLException e)
		{
			// Any SQLException is passed over, not only a missing object. The transaction is left
			// as the failure left it.
			if (!ignoreErrors)
				throw e;
		}
	}

	/**
	 * True when the query returns a row. Values for the query's ? marks follow it (so also for the
	 * other queries here).
	 */
	public static boolean exists(Connection con, String sql, Object... params) throws SQLException
	{
		PreparedStatement s = prepare(con, sql, params);
		try
		{
			return s.executeQuery().next();
		}
		finally
		{
			s.close();
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException
	{
		// Only text holding ?{ is rewritten; otherwise the given values fill the ? marks in order.
		if (sql.contains("?{"))
		{
			// the marks become ? marks, their values taking their places among the given ones
			List<Object> values = new ArrayList<Object>();
			StringBuffer text = new StringBuffer();
			Matcher m = MARK.matcher(sql);
			int given = 0;
			while (m.find())
			{
				// Quoted literals are matched first, so a ? or ?{ inside quotes stays literal text
				// and takes no value. A doubled '' stays inside the literal.
				if (m.group().startsWith("'"))
					continue;
				// Marks are taken in text order. For example, "a = ? and b = ?{S...}" with the
				// value x binds x first, then the decoded text.
				if (m.group(1) == null)
					values.add(params[given++]);
				else
				{
					String v = new String(Base64.getUrlDecoder().decode(m.group(2)), StandardCharsets.UTF_8);
					// N is read as a BigDecimal, so whole and decimal numbers both keep their
					// digits. T is read as a Timestamp from milliseconds.
					values.add(m.group(1).equals("S") ? v : m.group(1).equals("N") ? (Object) new java.math.BigDecimal(v)
							: new java.sql.Timestamp(Long.parseLong(v)));
				}
				// The replacement "?" holds no $ or backslash, so it needs no quoting.
				m.appendReplacement(text, "?");
			}
			m.appendTail(text);
			sql = text.toString();
			params = values.toArray();
		}
		PreparedStatement s = con.prepareStatement(sql);
		// setObject leaves the SQL type to the driver, chosen by each value's class.
		for (int i = 0; i < params.length; i++)
			s.setObject(i + 1, params[i]);
		return s;
	}

	/**
	 * Every row of the query, each read into a storage of the definition (column i into the
	 * i-th name).
	 */
	public static List<AttributeStorage> selectAll(Connection con, String sql, AttributeStorageDefinition asd, Object... params) throws SQLException
	{
		List<AttributeStorage> ret = new LinkedList<AttributeStorage>();
		PreparedStatement s = prepare(con, sql, params);
		try
		{
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				AttributeStorage as = new AttributeStorage(asd);
				as.loadFromResultSet(rs);
				ret.add(as);
			}
		}
		finally
		{
			s.close();
		}
		return ret;
	}

	/**
	 * The first row of the query, or null.
	 */
	public static AttributeStorage selectFirst(Connection con, String sql, AttributeStorageDefinition asd, Object... params) throws SQLException
	{
		PreparedStatement s = prepare(con, sql, params);
		try
		{
			ResultSet rs = s.executeQuery();
			if (!rs.next())
				return null;
			AttributeStorage as = new AttributeStorage(asd);
			as.loadFromResultSet(rs);
			return as;
		}
		finally
		{
			s.close();
		}
	}

	/**
	 * The first column of every row, as text; values for the query's ? marks follow it.
	 */
	public static List<String> listAllStrings(Connection con, String sql, Object... params) throws SQLException
	{
		List<String> ret = new LinkedList<String>();
		PreparedStatement s = prepare(con, sql, params);
		try
		{
			ResultSet rs = s.executeQuery();
			while (rs.next())
				ret.add((String) AttributeClass.String.read(rs, 1));
		}
		finally
		{
			s.close();
		}
		return ret;
	}

	private static Object selectFirstValue(Connection con, String sql, AttributeClass c, Object[] params) throws SQLException
	{
		PreparedStatement s = prepare(con, sql, params);
		try
		{
			ResultSet rs = s.executeQuery();
			// Only the first column of the first row is read; further rows are ignored.
			return rs.next() ? c.read(rs, 1) : null;
		}
		finally
		{
			s.close();
		}
	}

	/**
	 * The first column of the first row; null when there is no row or the value is null.
	 */
	public static String selectFirstString(Connection con, String sql, Object... params) throws SQLException
	{
		return (String) selectFirstValue(con, sql, AttributeClass.String, params);
	}

	public static Integer selectFirstInteger(Connection con, String sql, Object... params) throws SQLException
	{
		return (Integer) selectFirstValue(con, sql, AttributeClass.Integer, params);
	}

	public static Long selectFirstLong(Connection con, String sql, Object... params) throws SQLException
	{
		return (Long) selectFirstValue(con, sql, AttributeClass.Long, params);
	}

	public static Boolean selectFirstBoolean(Connection con, String sql, Object... params) throws SQLException
	{
		return (Boolean) selectFirstValue(con, sql, AttributeClass.Boolean, params);
	}
}
