package psdi.webclient.upgrade;

import java.io.PrintStream;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

import psdi.configure.Util;
import psdi.mbo.MaxSequence;

/**
 * Applies a screen update file (.mxs) of the update tools: the presentation XML of one
 * application (its root's id attribute names the application) replaces that application's row
 * of MAXPRESENTATION.
 */
public class MXApplyTransactions
{
	public static void applyScreenUpdates(Connection con, InputStream in, PrintStream out, String fileName) throws Exception
	{
		String xml = Util.getFileText(in);
		// Non-validating parse. The file text is kept as read, and the parsed document only
		// supplies the id.
		Document doc = new SAXBuilder(false).build(new StringReader(xml));
		String app = doc.getRootElement().getAttributeValue("id");
		if (app == null)
			throw new Exception("The presentation in " + fileName + " has no id.");
		// Upper case, so an id in any case replaces the same row.
		app = app.toUpperCase();
		// Delete then insert leaves one row per application. Both run on the caller's connection,
		// so whether they commit together depends on its auto-commit.
		PreparedStatement ps = con.prepareStatement("delete from maxpresentation where app = ?");
		try
		{
			ps.setString(1, app);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
		ps = con.prepareStatement("insert into maxpresentation (app, presentation, maxpresentationid) values (?, ?, ?)");
		try
		{
			ps.setString(1, app);
			ps.setString(2, xml);
			ps.setLong(3, MaxSequence.generateKey(con, "MAXPRESENTATION", "MAXPRESENTATIONID"));
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
		if (out != null)
			out.println("Presentation of " + app + " applied from " + fileName);
	}
}
