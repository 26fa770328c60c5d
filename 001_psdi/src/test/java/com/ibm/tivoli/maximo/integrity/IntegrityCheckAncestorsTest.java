package com.ibm.tivoli.maximo.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Properties;

import org.junit.Test;

import psdi.server.DBManager;

/**
 * IntegrityCheckAncestors run as its own program, from a tools folder beside the properties
 * folder it finds by default, on a database file with a broken ancestor table: it reports the
 * table and, with -r, fills it again.
 */
public class IntegrityCheckAncestorsTest
{
	@Test
	public void reportsAndRefillsTheAncestorTable() throws Exception
	{
		File home = Files.createTempDirectory("ancestors").toFile();
		File props = new File(home, "applications/maximo/properties");
		File tools = new File(home, "tools/maximo");
		props.mkdirs();
		tools.mkdirs();
		Properties p = new Properties();
		p.setProperty("mxe.db.url", "jdbc:h2:" + home.getAbsolutePath() + "/db/maximo;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;"
				+ "NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND");
		p.setProperty("mxe.db.driver", "org.h2.Driver");
		p.setProperty("mxe.db.user", "sa");
		p.setProperty("mxe.db.password", "");
		p.setProperty("mxe.db.schemaowner", "PUBLIC");
		p.store(new FileOutputStream(new File(props, "maximo.properties")), null);
		DBManager db = new DBManager(p);
		db.createSchema();
		Connection con = db.newConnection();
		SQLUtility.doSql(con, "insert into person (personid, supervisor) values ('BOSS', null), ('MGR', 'BOSS'), ('WORKER', 'MGR')");
		SQLUtility.doSql(con, "insert into personancestor (personid, ancestor, hierarchylevels) values ('WORKER', 'MGR', 1), ('WORKER', 'BOSS', 1)");
		con.commit();
		con.close();

		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, IntegrityCheckAncestors.class.getName(), "-r")
				.directory(tools).redirectErrorStream(true).start();
		String output = new String(run.getInputStream().readAllBytes());
		assertEquals(output, 0, run.waitFor());

		File[] listing = new File(tools, "log").listFiles((d, n) -> n.endsWith(".lis"));
		String lis = new String(Files.readAllBytes(listing[0].toPath()));
		assertTrue(lis, lis.contains("PERSONANCESTOR"));
		con = db.newConnection();
		assertEquals("[WORKER, MGR, BOSS]", SQLUtility.listAllStrings(con, "select ancestor from personancestor where personid = 'WORKER' order by hierarchylevels").toString());
		assertEquals("2", SQLUtility.selectFirstString(con, "select hierarchylevels from personancestor where personid = 'WORKER' and ancestor = 'BOSS'"));
		con.close();
	}
}
