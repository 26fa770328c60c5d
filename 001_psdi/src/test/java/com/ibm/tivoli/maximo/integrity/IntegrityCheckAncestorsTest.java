/*
 * Runs IntegrityCheckAncestors and IntegrityChecker as separate JVMs on a file database. It builds
 * a folder layout in which the tools' working directory is tools/maximo and the properties sit in
 * applications/maximo/properties, so the programs must find the properties without being told
 * where. Seeded person and asset hierarchies have wrong or missing ancestor rows. The test checks
 * the listing in log, the refilled tables, and that the full checker then finds no errors. A
 * second test puts a plain file where the log folder should be and checks the message printed.
 */
package com.ibm.tivoli.maximo.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ToolDatabase;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.Test;


/**
 * IntegrityCheckAncestors run as its own program, from a tools folder beside the properties
 * folder it finds by default, on a database file with broken ancestor tables: it reports the
 * tables and, with -r, fills them again.
 */
public class IntegrityCheckAncestorsTest
{
	@Test
	public void reportsAndRefillsTheAncestorTable() throws Exception
	{
		// Layout: home/tools/maximo is the working directory and
		// home/applications/maximo/properties holds maximo.properties.
		File home = ToolDatabase.tempFolder("ancestors");
		File tools = new File(home, "tools/maximo");
		tools.mkdirs();
		ToolDatabase db = ToolDatabase.file(home);
		db.writeProperties(new File(home, "applications/maximo/properties"));
		Connection con = db.connect();
		// Chain WORKER to MGR to BOSS.
		SQLUtility.doSql(con, "insert into person (personid, supervisor) values ('BOSS', null), ('MGR', 'BOSS'), ('WORKER', 'MGR')");
		// WORKER's seeded rows lack WORKER itself and put BOSS at level 1, so the check must
		// report PERSONANCESTOR.
		SQLUtility.doSql(con, "insert into personancestor (personid, ancestor, hierarchylevels) values ('WORKER', 'MGR', 1), ('WORKER', 'BOSS', 1)");
		// assets with no ancestor rows: their table is refilled too, each row with its unique id
		SQLUtility.doSql(con, "insert into asset (assetnum, parent, siteid, orgid, assetid) values ('PUMP', null, 'S1', 'O1', 1), ('MOTOR', 'PUMP', 'S1', 'O1', 2)");
		con.close();

		// Surefire's test class path when it is set, otherwise this JVM's own, so the child JVM
		// sees the same classes.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// -r asks the tool to refill the tables as well as report them.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, IntegrityCheckAncestors.class.getName(), "-r")
				.directory(tools).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so a full pipe cannot block the child.
		String output = new String(run.getInputStream().readAllBytes());
		assertEquals(output, 0, run.waitFor());

		// The tool writes its listing as a .lis file under log in its working directory.
		File[] listing = new File(tools, "log").listFiles((d, n) -> n.endsWith(".lis"));
		String lis = new String(Files.readAllBytes(listing[0].toPath()));
		assertTrue(lis, lis.contains("PERSONANCESTOR"));
		con = db.connect();
		// After the refill WORKER lists itself first, then MGR, then BOSS.
		assertEquals("[WORKER, MGR, BOSS]", SQLUtility.listAllStrings(con, "select ancestor from personancestor where personid = 'WORKER' order by hierarchylevels").toString());
		assertEquals("2", SQLUtility.selectFirstString(con, "select hierarchylevels from personancestor where personid = 'WORKER' and ancestor = 'BOSS'"));
		assertEquals("[MOTOR, PUMP]", SQLUtility.listAllStrings(con, "select ancestor from assetancestor where assetnum = 'MOTOR' order by hierarchylevels").toString());
		// Three rows: PUMP itself, plus MOTOR with itself and PUMP.
		assertEquals("3", SQLUtility.selectFirstString(con, "select count(assetancestorid) from assetancestor"));
		con.close();

		// the checker of all the checks finds the same default properties folder
		output = run(tools, IntegrityChecker.class.getName());
		assertTrue(output, output.contains("Found 0 errors"));
	}

	@Test
	public void logThatCannotBeOpenedEndsWithItsMessage() throws Exception
	{
		File dir = ToolDatabase.tempFolder("nolog");
		// A plain file named log stands where the log folder goes, so the log cannot be opened.
		new File(dir, "log").createNewFile();
		String output = run(dir, IntegrityCheckAncestors.class.getName());
		// The run should end with the open error's own text and not a NullPointerException.
		assertTrue(output, output.contains("(Not a directory)"));
		assertFalse(output, output.contains("NullPointerException"));
	}

	/**
	 * Runs main in its own JVM in dir and returns the merged output; the exit code is not checked.
	 */
	private String run(File dir, String main) throws Exception
	{
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, main).directory(dir).redirectErrorStream(true).start();
		String output = new String(run.getInputStream().readAllBytes());
		run.waitFor();
		return output;
	}
}
