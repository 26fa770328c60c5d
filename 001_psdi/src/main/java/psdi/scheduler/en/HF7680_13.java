/*
 * Replaces the scheduler tooltip templates in schtooltip with the contents of HTML files on disk.
 * process runs the inherited processing first, then deletes every row whose name starts with gww.
 * It then inserts one row per gww_*.html file in the templates folder, with the file name minus
 * .html as the name and the file text as the template. An exception from any step rolls back the
 * connection and is rethrown.
 */
package psdi.scheduler.en;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.HashMap;

import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.connection.DatabaseConnectionFactory;
import psdi.script.AutoUpgradeTemplate;
import psdi.tools.InsertWithBindings;

public class HF7680_13 extends AutoUpgradeTemplate
{

	public HF7680_13(Connection con, HashMap params, PrintStream ps) throws Exception
	{
		super(con, params, ps);
	}

	@Override
	public void init() throws Exception
	{
		this.scriptFileName="HF7680_13";
	}

	/**
	 * Skips over the initial comment of the file, ending with the first "*&#47;", and returns the remaining string.
	 */
	public String extractContentSection(String symbology)
	{
		int beginContent = symbology.indexOf("*/");
		return symbology.substring(beginContent + 2);
	}

	@Override
	protected void process() throws Exception
	{
		super.process();
		
		String separator = File.separator;
		
		// The path is relative, so it resolves against the working directory of the running
		// process, two folders up and then into tools/maximo/en/scheduler/templates.
		String templateFolder = ".." + separator + ".." + separator + "tools" + separator + "maximo" + separator + "en" + separator + "scheduler" + separator + "templates";

		try
		{
			// The pattern gww% is wider than the gww_ prefix the files must have, so a row such as
			// gwwx is deleted but never reinserted.
			con.createStatement().executeUpdate("delete from schtooltip where name like 'gww%'");
			File folder = new File(templateFolder);

			String[] columns = { "name", "template" };

			AttributeClass[] columnClasses = { AttributeClass.String, AttributeClass.String };

			DatabaseConnection dbcon = DatabaseConnectionFactory.getDatabaseConnection(con);
			InsertWithBindings iwb = new InsertWithBindings(dbcon, "schtooltip", columns, columnClasses);

			for (File templateFile : folder.listFiles())
			{
				// Only plain files are taken; subfolders and files that lack the gww_ prefix or
				// the .html suffix are skipped.
				if (templateFile.isFile() && templateFile.getName().startsWith("gww_") && templateFile.getName().endsWith(".html"))
				{
					// For example gww_task.html gives the name gww_task; replace drops every .html
					// in the name, not only the last one.
					String templateName = templateFile.getName().replace(".html", "");
					// new String(byte[]) decodes the file with the platform default charset.
					String template = new String(Files.readAllBytes(Paths.get(templateFile.getAbsolutePath())));
					iwb.insert(new Object[] { templateName, template });
				}
			}
			iwb.close();
			// This commit covers the delete and the inserts together, so a failure before it
			// leaves the gww rows in place.
			con.commit();
		}
		catch (Exception e)
		{
			con.rollback();
			throw e;
		}

	}

}
