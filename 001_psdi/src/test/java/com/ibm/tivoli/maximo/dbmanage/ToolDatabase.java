package com.ibm.tivoli.maximo.dbmanage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Properties;

import psdi.server.DBManager;

/**
 * A database of the tools' tests, made by the server's schema loader (every db/*.sql): in memory
 * for the tests that call the tools' classes, in a file for those that run a tool's program. It
 * is the tests' own, so the rows they make wrong and the locks they hold meet no other test.
 */
public class ToolDatabase
{
	private static ToolDatabase memory;

	private Properties properties = new Properties();
	private DBManager db;

	private ToolDatabase(String url) throws Exception
	{
		// Oracle mode lets the schema's Oracle SQL (seq.nextval, varchar2) run on H2, and
		// DEFAULT_NULL_ORDERING=HIGH sorts nulls last in ascending order as Oracle does.
		// NON_KEYWORDS lets columns such as VALUE be used as names.
		properties.setProperty("mxe.db.url", url + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,INTERVAL");
		properties.setProperty("mxe.db.driver", "org.h2.Driver");
		properties.setProperty("mxe.db.user", "sa");
		properties.setProperty("mxe.db.password", "");
		properties.setProperty("mxe.db.schemaowner", "PUBLIC");
		db = new DBManager(properties);
		db.createSchema();
	}

	/**
	 * The in-memory database, made once a JVM.
	 */
	public static synchronized ToolDatabase memory() throws Exception
	{
		if (memory == null)
			memory = new ToolDatabase("jdbc:h2:mem:tools;DB_CLOSE_DELAY=-1");
		return memory;
	}

	/**
	 * A new database in a file under the folder.
	 */
	public static ToolDatabase file(File folder) throws Exception
	{
		// Each call builds a new DBManager and loads the schema again.
		return new ToolDatabase("jdbc:h2:" + folder.getAbsolutePath() + "/db/maximo");
	}

	/**
	 * A connection that commits each statement.
	 */
	public Connection connect() throws Exception
	{
		Connection con = db.newConnection();
		// Each statement is committed at once, so other connections and a tool run as its own
		// program see the rows.
		con.setAutoCommit(true);
		return con;
	}

	public Properties getProperties()
	{
		return properties;
	}

	/**
	 * Writes the settings as maximo.properties into the folder (made when missing); the folder.
	 */
	public File writeProperties(File folder) throws Exception
	{
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(folder, "maximo.properties"));
		properties.store(out, null);
		out.close();
		return folder;
	}

	/**
	 * A new folder of the tests' temporary files.
	 */
	public static File tempFolder(String prefix) throws Exception
	{
		return Files.createTempDirectory(prefix).toFile();
	}
}
