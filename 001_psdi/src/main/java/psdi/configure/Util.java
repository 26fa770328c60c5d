package psdi.configure;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the database configuration tools over one connection.
 */
public class Util
{
	private Connection con;
	private PrintStream out;
	private String schemaOwner;

	public Util(Connection con, PrintStream out, String schemaOwner)
	{
		this.con = con;
		this.out = out;
		this.schemaOwner = schemaOwner;
	}

	/**
	 * The whole text of the stream (UTF-8).
	 */
	public static String getFileText(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// The loop reads until end of stream, and the finally block closes the stream even
			// when reading fails.
			for (int n; (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			return bytes.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * True when another session (the server) is connected to the database. Known for H2 only,
	 * from its session list; elsewhere false.
	 */
	public boolean mxServerIsUp(String serverName) throws SQLException
	{
		if (!con.getMetaData().getDatabaseProductName().toUpperCase().startsWith("H2"))
			return false;
		// The server counts as up when there is more than one session, because this tool's own
		// session is one of them.
		Integer sessions = SQLUtility.selectFirstInteger(con, "select count(*) from information_schema.sessions");
		return sessions != null && sessions.intValue() > 1;
	}

	/**
	 * True when the database holds the table.
	 */
	public boolean nativeTableExists(String table) throws SQLException
	{
		// The table name is matched in upper case within schemaOwner; a null owner searches every
		// schema.
		ResultSet rs = con.getMetaData().getTables(null, schemaOwner, table.toUpperCase(), null);
		try
		{
			return rs.next();
		}
		finally
		{
			rs.close();
		}
	}

	/**
	 * True when long descriptions can hold rich text (LONGDESCRIPTION.LDTEXT is there).
	 */
	public boolean isRichTextSupported(String object, String attribute) throws SQLException
	{
		ResultSet rs = con.getMetaData().getColumns(null, schemaOwner, "LONGDESCRIPTION", "LDTEXT");
		try
		{
			return rs.next();
		}
		finally
		{
			rs.close();
		}
	}

	/**
	 * The statements that make a tenant's extension view of an object, ENTITYEXT_tenant: every
	 * column of the entity plus each extended attribute's column under the attribute's name, for
	 * the tenant's rows. extAttr maps the entity to its extended attributes (attribute to column).
	 * With execute they are also run on the connection; with replace the old view is dropped
	 * first.
	 */
	public List<String> createExtensionView(String objectName, Map<String, Map<String, String>> extAttr, Connection target, int tenantID,
			boolean execute, boolean replace) throws SQLException
	{
		List<String> sql = new LinkedList<String>();
		for (Map.Entry<String, Map<String, String>> entity : extAttr.entrySet())
		{
			// An entry with a null entity is skipped.
			if (entity.getKey() == null)
				continue;
			// Example: entity ASSET and tenant 7 give the view assetext_7.
			String view = entity.getKey().toLowerCase() + "ext_" + tenantID;
			if (replace)
				sql.add("drop view if exists " + view);
			StringBuilder sb = new StringBuilder("create view " + view + " as select t.*");
			for (Map.Entry<String, String> attr : entity.getValue().entrySet())
				sb.append(", t.").append(attr.getValue().toLowerCase()).append(" as ").append(attr.getKey().toLowerCase());
			sb.append(" from ").append(entity.getKey().toLowerCase()).append(" t where t.tenantid = ").append(tenantID);
			sql.add(sb.toString());
		}
		// Statements run in list order, so each drop runs before its create. The first failure
		// throws, and the later statements do not run.
		if (execute)
			for (String s : sql)
				SQLUtility.doSql(target, s);
		// The statements are printed only after they have all run.
		if (out != null)
			for (String s : sql)
				out.println(s);
		return sql;
	}
}
