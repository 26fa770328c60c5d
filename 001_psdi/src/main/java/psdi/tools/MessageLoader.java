package psdi.tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Loads a message update file into MAXMESSAGES. Each line that is not empty or a # comment is
 * msggroup|msgkey|msgid|text, optionally followed by |response; a message already there gets the
 * new id and text.
 */
public class MessageLoader
{
	/**
	 * Static: applies to every load in the JVM until set again.
	 */
	private static boolean logSql = false;

	public static void setLogSql(boolean log)
	{
		logSql = log;
	}

	public static void writeMessages(Connection con, InputStream in, PrintStream out) throws Exception
	{
		writeMessages(con, in, out, false);
	}

	/**
	 * With combineResponse the response text is added to the message text.
	 */
	public static void writeMessages(Connection con, InputStream in, PrintStream out, boolean combineResponse) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		PreparedStatement update = con.prepareStatement("update maxmessages set msgid = ?, value = ? where msggroup = ? and msgkey = ?");
		PreparedStatement insert = con.prepareStatement("insert into maxmessages (msgid, value, msggroup, msgkey, maxmessagesid) values (?, ?, ?, ?, maxmessagesseq.nextval)");
		try
		{
			int count = 0;
			for (String line; (line = reader.readLine()) != null;)
			{
				if (line.trim().length() == 0 || line.trim().startsWith("#"))
					continue;
				// The -1 limit keeps trailing empty fields, so G|K|ID|text| has 5 fields with an
				// empty response.
				String[] f = line.split("\\|", -1);
				if (f.length < 4)
					throw new Exception("Not a message line: " + line);
				String text = f[3];
				// An empty or missing response leaves the text alone; text Save? with response Yes
				// gives Save? Yes.
				if (combineResponse && f.length > 4 && f[4].length() > 0)
					text = text + " " + f[4];
				// Both statements bind in this order: msgid, value, msggroup, msgkey.
				String[] values = { f[2], text, f[0], f[1] };
				for (int i = 0; i < 4; i++)
				{
					update.setString(i + 1, values[i]);
					insert.setString(i + 1, values[i]);
				}
				// Update first and insert only when no row matched, so a key repeated later in the
				// file overwrites the earlier line.
				if (update.executeUpdate() == 0)
					insert.executeUpdate();
				if (logSql && out != null)
					out.println("message " + f[0] + "#" + f[1] + " = " + f[2] + " " + text);
				count++;
			}
			if (out != null)
				out.println(count + " messages loaded.");
		}
		finally
		{
			update.close();
			insert.close();
			reader.close();
		}
	}
}
