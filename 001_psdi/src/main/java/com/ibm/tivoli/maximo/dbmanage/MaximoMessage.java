package com.ibm.tivoli.maximo.dbmanage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.util.MXException;

/**
 * The message texts of the database tools: an MXException's text is read from MAXMESSAGES over
 * the tool's own connection (the server is not running), with its message id in front.
 */
public class MaximoMessage
{
	private static MaximoMessage instance = new MaximoMessage();
	/**
	 * One connection is shared by every caller. Until it is set, getIdAndText returns null and
	 * messages fall back to their own text.
	 */
	private static Connection con = null;

	public static MaximoMessage getMaximoMessage()
	{
		return instance;
	}

	/**
	 * The connection MAXMESSAGES is read from.
	 */
	public static void setDatabaseConnection(Connection connection)
	{
		con = connection;
	}

	/**
	 * The message id and text for a group and key; null when MAXMESSAGES has no such row (or
	 * there is no connection).
	 */
	public String[] getIdAndText(String group, String key)
	{
		if (con == null)
			return null;
		try
		{
			// Closing the statement in finally also closes its result set, whichever way the
			// method leaves.
			PreparedStatement ps = con.prepareStatement("select msgid, value from maxmessages where msggroup = ? and msgkey = ?");
			try
			{
				ps.setString(1, group);
				ps.setString(2, key);
				ResultSet rs = ps.executeQuery();
				return rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null;
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			// A failed read counts as no row, so looking up a message never throws.
			return null;
		}
	}

	/**
	 * The text of the throwable: an MXException's MAXMESSAGES text with its parameters filled in,
	 * else its default (or its group and key); any other throwable's own message.
	 */
	public String getMessage(Throwable t)
	{
		if (t instanceof MXException)
		{
			MXException mxe = (MXException) t;
			String[] row = getIdAndText(mxe.getErrorGroup(), mxe.getErrorKey());
			if (row != null && row[1] != null)
			{
				String text = MXException.fill(row[1], mxe.getParameters());
				// For example, id M1 and text "Not found" give "M1 - Not found"; with no id, only
				// the text.
				return row[0] == null ? text : row[0] + " - " + text;
			}
			return mxe.getMessage();
		}
		// A throwable without a message is shown by its toString, which gives its class name.
		return t.getMessage() == null ? t.toString() : t.getMessage();
	}
}
