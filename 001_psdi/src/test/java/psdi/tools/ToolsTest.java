/*
 * Calls the tools' classes inside this JVM instead of running them as separate programs.
 * ToolDatabase.memory() provides the in-memory database that every test reaches through one
 * connection, plus a props folder whose maximo.properties names the same database for tools opened
 * with -k. Tools that look for script folders get getRootDirectory overridden in an anonymous
 * subclass, so they read a temporary folder. Tables and rows left by one test stay in place for
 * the rest of the class.
 */
package psdi.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ToolDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;

import javax.xml.bind.DatatypeConverter;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.dbmanage.ScriptRun;
import psdi.util.MXCipher;

/**
 * The database tools' work, called as their programs call it, on a database the schema loader
 * made; the tools read it through a maximo.properties that names it.
 */
public class ToolsTest
{
	private static Connection con;
	private static File props;

	@BeforeClass
	public static void start() throws Exception
	{
		// Opened once for the whole class and shared by every test and by the ScriptRun instances
		// below.
		con = ToolDatabase.memory().connect();
		props = ToolDatabase.memory().writeProperties(ToolDatabase.tempFolder("toolprops"));
	}

	private static String value(String sql) throws Exception
	{
		return SQLUtility.selectFirstString(con, sql);
	}

	@Test
	public void updateDbRunsTheNextScriptsAndResumesAfterAFailure() throws Exception
	{
		final File root = ToolDatabase.tempFolder("updatedb");
		File dir = new File(root, "en/cdt");
		dir.mkdirs();
		Files.write(new File(dir, "V9100_01.sql").toPath(), "create table cdupg (a integer);\n".getBytes());
		File second = new File(dir, "V9100_02.sql");
		Files.write(second.toPath(), "insert into cdupg (a) values (1);\ninsert into cdnosuch (a) values (2);\n".getBytes());
		// CDTUPG holds the last script applied; V9100-00 makes V9100_01 the next to run, and after
		// it succeeds the value becomes V9100-1.
		SQLUtility.doSql(con, "insert into maxvars (varname, varvalue, maxvarsid) values ('CDTUPG', 'V9100-00', maxvarsseq.nextval)");
		UpdateDB update = new UpdateDB()
		{
			public String getRootDirectory()
			{
				return root.getPath();
			}
		};
		// -c picks the en/cdt folder and -m picks the MAXVARS variable that records progress.
		update.processArguements(new String[] { "-k" + props.getPath(), "-ccdt", "-mCDTUPG" });
		try
		{
			update.update();
			fail("the second script fails");
		}
		catch (Exception e)
		{
			// the failing statement of the second script
		}
		// Only the first script is counted as done, and BMXLGFFLINE is set to 1 while an update
		// has stopped part-way.
		assertEquals("V9100-1", value("select varvalue from maxvars where varname = 'CDTUPG'"));
		assertEquals("1", value("select varvalue from maxvars where varname = 'BMXLGFFLINE'"));

		// The second script is rewritten to succeed. The rerun reaches V9100-2, leaves CDUPG with
		// one row of each value rather than a second 1, and clears the BMXLGFFLINE marker.
		Files.write(second.toPath(), "insert into cdupg (a) values (1);\ninsert into cdupg (a) values (2);\n".getBytes());
		assertEquals(2, update.update());
		assertEquals("V9100-2", value("select varvalue from maxvars where varname = 'CDTUPG'"));
		assertEquals("[1, 2]", SQLUtility.listAllStrings(con, "select a from cdupg order by a").toString());
		assertNull(value("select varvalue from maxvars where varname = 'BMXLGFFLINE'"));
	}

	@Test
	public void genInsertDbcWritesRowsThatAScriptRunsBackIn() throws Exception
	{
		SQLUtility.doSql(con, "create table cdgen (code varchar2(10), qty integer, cdgenid bigint)");
		SQLUtility.doSql(con, "create sequence cdgenseq start with 5");
		// The MAXTABLE row names CDGENID as CDGEN's unique column, and CDGENSEQ starts at 5; when
		// the rows are run back in, they are expected to get 5 and 6, not their old 1 and 2.
		SQLUtility.doSql(con, "insert into maxtable (tablename, uniquecolumnname) values ('CDGEN', 'CDGENID')");
		SQLUtility.doSql(con, "insert into cdgen values ('A', 1, 1), ('B', 2, 2), ('C', 3, 3)");
		final File root = ToolDatabase.tempFolder("geninsert");
		new File(root, "en/script").mkdirs();
		// Arguments are the script folder, the script name, the table and a where clause; the
		// clause leaves out C, so the script holds only A and B.
		GenInsertDbc gen = new GenInsertDbc("script", "CDGENROWS", "CDGEN", "code <> 'C'")
		{
			public String getRootDirectory()
			{
				return root.getPath();
			}
		};
		gen.setConnection(con);
		gen.execute();

		// Emptied so that the assertion below sees only the rows the generated script put back.
		SQLUtility.doSql(con, "delete from cdgen");
		ScriptRun run = new ScriptRun();
		run.setConnection(con);
		run.giveScriptFile(new File(root, "en/script/CDGENROWS.dbc"));
		run.run();
		// Turning auto-commit back on also commits whatever the run left open, since JDBC commits
		// a pending transaction on that change.
		con.setAutoCommit(true);
		assertEquals("[A 1 5, B 2 6]", SQLUtility.listAllStrings(con, "select code || ' ' || qty || ' ' || cdgenid from cdgen order by code").toString());

		// a date of a script may be a day alone
		SQLUtility.doSql(con, "alter table cdgen add due timestamp");
		// DUE is given as a day with no time, and the check below expects midnight of that day.
		Files.write(new File(root, "en/script/CDDUE.dbc").toPath(), ("<?xml version=\"1.0\"?><!DOCTYPE script SYSTEM \"script.dtd\"><script author=\"t\" scriptname=\"CDDUE\">"
				+ "<description>d</description><statements><insert table=\"CDGEN\"><insertrow><columnvalue column=\"CODE\" string=\"D\"/>"
				+ "<columnvalue column=\"DUE\" date=\"2026-03-05\"/></insertrow></insert></statements></script>").getBytes());
		run = new ScriptRun();
		run.setConnection(con);
		run.giveScriptFile(new File(root, "en/script/CDDUE.dbc"));
		run.run();
		con.setAutoCommit(true);
		assertEquals("2026-03-05 00:00:00", SQLUtility.selectFirstString(con, "select to_char(due, 'YYYY-MM-DD HH24:MI:SS') from cdgen where code = 'D'"));
	}

	@Test
	public void insertApiKeyStoresTheKeyPlainOrEncrypted() throws Exception
	{
		InsertApiKey plain = new InsertApiKey();
		// -v gives the key value and -m the user it maps to; with no mxe.secureapikey row, the key
		// is stored as given.
		plain.processArguments(new String[] { "-k" + props.getPath(), "-vplainkey", "-mMAXADMIN" });
		plain.encryptKey();
		assertEquals("MAXADMIN", value("select usermapper from apikeytoken where apikey = 'plainkey'"));

		File secure = ToolDatabase.tempFolder("secureprops");
		java.util.Properties p = new java.util.Properties();
		p.putAll(ToolDatabase.memory().getProperties());
		// The key is 24 characters and the spec 8, the same values MXCipher is given below to
		// decrypt the stored key.
		p.setProperty("mxe.security.crypto.key", "Twenty-four bytes of key");
		p.setProperty("mxe.security.crypto.spec", "EightIV!");
		p.store(new FileOutputStream(new File(secure, "maximo.properties")), null);
		// Turns on encryption of API keys for the two runs below; the row is deleted in finally so
		// later runs in this class store plain keys.
		SQLUtility.doSql(con, "insert into maxpropvalue (propname, propvalue, servername) values ('mxe.secureapikey', '1', 'COMMON')");
		try
		{
			// Runs twice with the same key; the second run must find the stored, encrypted key
			// instead of adding a second row.
			for (int i = 0; i < 2; i++)
			{
				InsertApiKey enc = new InsertApiKey();
				enc.processArguments(new String[] { "-k" + secure.getPath(), "-vsecretkey", "-mMAXADMIN" });
				enc.encryptKey();
			}
		}
		finally
		{
			SQLUtility.doSql(con, "delete from maxpropvalue where propname = 'mxe.secureapikey'");
		}
		String stored = value("select apikey from apikeytoken where apikey <> 'plainkey'");
		assertNotEquals("secretkey", stored);
		assertEquals("the second run finds the key there", "1", value("select count(*) from apikeytoken where apikey <> 'plainkey'"));
		MXCipher cipher = new MXCipher("", "", "", "Twenty-four bytes of key", "EightIV!", "", "");
		// The stored value is the base64 form of the ciphertext; decrypting it with the same key
		// and spec must give back the plain key.
		assertEquals("secretkey", cipher.decData(DatatypeConverter.parseBase64Binary(stored)));
	}
}
