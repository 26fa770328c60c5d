/*
 * Each test writes its inputs, script files or rows, into a ToolLayout, runs a tool's main in a
 * separate JVM through ToolLayout.run, and reads the results back over short-lived JDBC
 * connections to the layout's database file. Most tests share the one layout made in makeLayout,
 * so rows and files left by one test are still there for later ones. Tests that need an untouched
 * database or folder build their own layout. Each exit-code assertion passes the tool's captured
 * output as its message, so a failure shows what the tool printed.
 */
package psdi.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;

import java.io.File;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database tools run as their own programs, from the tools folder, on a database file the
 * schema loader made.
 */
public class ToolProgramsTest
{
	/**
	 * Shared by every test that builds no layout of its own; the shared tests insert rows under
	 * object names that no other test uses.
	 */
	private static ToolLayout layout;

	@BeforeClass
	public static void makeLayout() throws Exception
	{
		layout = new ToolLayout("toolprograms");
	}

	/**
	 * Opens a fresh connection for each query so it sees what a tool process committed, and closes
	 * that connection even when the query throws; it returns the first column of the first row,
	 * and the assertNull checks below rely on a missing row giving null.
	 */
	private static String value(ToolLayout l, String sql) throws Exception
	{
		Connection con = l.db.connect();
		try
		{
			return SQLUtility.selectFirstString(con, sql);
		}
		finally
		{
			con.close();
		}
	}

	private static void sql(ToolLayout l, String sql) throws Exception
	{
		Connection con = l.db.connect();
		SQLUtility.doSql(con, sql);
		con.close();
	}

	@Test
	public void runScriptFileRunsAChangeScriptThenFixesTheAuditTable() throws Exception
	{
		// Defines CDT with primary key CODE, and an audit table A_CDT whose CODE is same-as
		// CDT.CODE. Freeform SQL then marks A_CDT as CDT's audit table, one row is inserted, and a
		// logical relationship with a long description is added.
		layout.write("en/script/CDT_01.dbc", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE script SYSTEM \"script.dtd\">\n"
				+ "<script author=\"test\" scriptname=\"CDT_01\"><description>A table and its audit table</description><statements>\n"
				+ "<define_table object=\"CDT\" description=\"Test\" type=\"system\" primarykey=\"CODE\">\n"
				+ "  <attrdef attribute=\"CODE\" maxtype=\"UPPER\" length=\"10\" title=\"Code\" remarks=\"Code\" required=\"true\"/>\n"
				+ "  <attrdef attribute=\"NAME\" maxtype=\"ALN\" length=\"40\" title=\"Name\" remarks=\"Name\"/></define_table>\n"
				+ "<define_table object=\"A_CDT\" description=\"Audit of CDT\" type=\"system\">\n"
				+ "  <attrdef attribute=\"CODE\" sameasobject=\"CDT\" sameasattribute=\"CODE\" title=\"Code\" remarks=\"Code\"/></define_table>\n"
				+ "<freeform description=\"audit\"><sql target=\"all\">update maxtable set isaudittable = 1 where tablename = 'A_CDT';\n"
				+ "update maxtable set eaudittbname = 'A_CDT' where tablename = 'CDT';</sql></freeform>\n"
				+ "<insert table=\"CDT\"><insertrow><columnvalue column=\"CODE\" string=\"X1\"/><columnvalue column=\"NAME\" string=\"First\"/></insertrow></insert>\n"
				+ "<logical_relationship object=\"CDT\" keys=\"CODE\" targetobj=\"A_CDT\" targetkeys=\"CODE\" status=\"VERIFIED\"><longdescription>By code.</longdescription></logical_relationship>\n"
				+ "</statements></script>\n");
		// -c names the folder under en that holds the script, and -f names the script without its
		// .dbc extension.
		assertEquals(layout.output, 0, layout.run(RunScriptFile.class, "-cscript", "-fCDT_01"));

		assertEquals("First", value(layout, "select name from cdt where code = 'X1'"));
		// The script never declares CDTID; the tool adds it as the unique-id column, and the first
		// row gets 1.
		assertEquals("1", value(layout, "select cdtid from cdt where code = 'X1'"));
		assertEquals("1", value(layout, "select primarykeycolseq from maxattribute where objectname = 'CDT' and attributename = 'CODE'"));
		assertEquals("P", value(layout, "select uniquerule from maxsysindexes i where tbname = 'CDT' and exists (select 1 from maxsyskeys where ixname = i.name and colname = 'CODE')"));
		// NAME was never defined on A_CDT; it exists after the run because the audit table is
		// brought in line with CDT's columns, and the next assertion shows it recorded as same-as
		// CDT.
		assertEquals("NAME", value(layout, "select column_name from information_schema.columns where table_name = 'A_CDT' and column_name = 'NAME'"));
		assertEquals("CDT", value(layout, "select sameasobject from maxattribute where objectname = 'A_CDT' and attributename = 'NAME'"));
		// a logical relationship with a long description has HASLD, which GenERD reads to show it
		assertEquals("1", value(layout, "select hasld from logicalrelationship where objectname = 'CDT' and targetobj = 'A_CDT'"));
		// The run's log is written under the tools folder and named after the program and the
		// script.
		String log = layout.read("log/MXServer_RUNSCRIPT_CDT_01.log");
		assertTrue(log, log.contains("create table cdt (code varchar2(10), name varchar2(40), cdtid number)"));
		assertTrue(log, log.contains("// Inserted 1 record."));
	}

	@Test
	public void runScriptFileRunsAClassScript() throws Exception
	{
		sql(layout, "insert into maxrelationship (name, parent, child, whereclause) values ('PERSON', 'WORKLOG', 'PERSON', 'personid = :createby')");
		// HF7612_131 is not written by this test, so RunScriptFile must find it on its own; as the
		// assertion shows, it rewrites the PERSON relationship of WORKLOG so it goes through
		// MAXUSER.
		assertEquals(layout.output, 0, layout.run(RunScriptFile.class, "-cscript", "-fHF7612_131"));
		assertEquals("personid = (select personid from maxuser where userid=:createby)",
				value(layout, "select whereclause from maxrelationship where name = 'PERSON' and parent = 'WORKLOG'"));
	}

	@Test
	public void runScriptFileRunsTheSchedulerAndCountDateClassScripts() throws Exception
	{
		// Written before the run, because the scheduler script is expected to load this file into
		// the template of the SCHTOOLTIP row named gww_task.
		layout.write("en/scheduler/templates/gww_task.html", "<b>Task</b>");
		assertEquals(layout.output, 0, layout.run(RunScriptFile.class, "-cscheduler", "-fHF7680_13"));
		assertEquals("<b>Task</b>", value(layout, "select cast(template as varchar2(100)) from schtooltip where name = 'gww_task'"));
		// A balance with CCF 30 and a set PHYSCNTDATE; V7612_28 is expected to set NEXTPHYCNTDATE
		// thirty days after that count date, as the expected value shows.
		sql(layout, "insert into inventory (itemnum, itemsetid, location, siteid, orgid, ccf, inventoryid) values ('CDI', 'SET1', 'CDS', 'S1', 'O1', 30, 9001)");
		sql(layout, "insert into invbalances (itemnum, itemsetid, location, siteid, orgid, physcntdate, invbalancesid) "
				+ "values ('CDI', 'SET1', 'CDS', 'S1', 'O1', timestamp '2026-01-10 00:00:00', 9001)");
		assertEquals(layout.output, 0, layout.run(RunScriptFile.class, "-cscript", "-fV7612_28"));
		assertEquals("2026-02-09", value(layout, "select to_char(nextphycntdate, 'YYYY-MM-DD') from invbalances where invbalancesid = 9001"));
	}

	@Test
	public void schedulerClassScriptWithNoTemplatesFolderKeepsTheTemplates() throws Exception
	{
		// A fresh layout has no en/scheduler/templates folder, so the run must exit with 1 and
		// leave the existing template row untouched.
		ToolLayout l = new ToolLayout("schtooltip");
		sql(l, "insert into schtooltip (name, template) values ('gww_task', '<b>Task</b>')");
		assertEquals(l.output, 1, l.run(RunScriptFile.class, "-cscheduler", "-fHF7680_13"));
		assertEquals("<b>Task</b>", value(l, "select cast(template as varchar2(100)) from schtooltip where name = 'gww_task'"));
	}

	@Test
	public void cleanDatabaseDropsWhatTheMetadataLists() throws Exception
	{
		// Uses a layout of its own because the tool drops the schema; Z9WORK and the view
		// PERSONEXT_1, made outside the metadata, are still expected to be gone, while CDKEEP must
		// survive.
		ToolLayout l = new ToolLayout("cleandb");
		sql(l, "create table z9work (a integer)");
		sql(l, "create table cdkeep (a integer)");
		sql(l, "create view personext_1 as select * from person");
		// -y answers the confirmation up front, and -k names the folder that holds
		// maximo.properties; without -y, as the next test shows, the tool exits with 1.
		assertEquals(l.output, 0, l.run(CleanDatabase.class, "-y", "-k" + l.properties.getPath()));
		for (String t : new String[] { "PERSON", "MAXTABLE", "MAXVIEW", "MAXSEQUENCE", "Z9WORK", "PERSONEXT_1", "TABLEDOMAIN", "MAXTABLEDOMAIN", "TOKENLICUSERS" })
			assertNull(t, value(l, "select table_name from information_schema.tables where table_name = '" + t + "'"));
		assertEquals("CDKEEP", value(l, "select table_name from information_schema.tables where table_name = 'CDKEEP'"));
	}

	@Test
	public void cleanDatabaseWithNoAnswerDropsNothing() throws Exception
	{
		ToolLayout l = new ToolLayout("cleandbnoanswer");
		// ToolLayout.run closes the tool's input, so the confirmation question finds no answer and
		// nothing may be dropped.
		assertEquals(l.output, 1, l.run(CleanDatabase.class, "-k" + l.properties.getPath()));
		assertEquals("PERSON", value(l, "select table_name from information_schema.tables where table_name = 'PERSON'"));
	}

	@Test
	public void genErdWritesAnObjectsPages() throws Exception
	{
		// -o names the object, and -d is passed as well; the pages land in an erd folder under the
		// tools folder.
		assertEquals(layout.output, 0, layout.run(GenERD.class, "-oPERSON", "-d"));
		assertTrue(layout.read("erd/objects/PERSON/PERSON.html").contains("<title>PERSON</title>"));
		assertTrue(layout.read("erd/maximoObjects.json").contains("\"objectName\": \"PERSON\""));
		// the scripts and the Table List the page names ship in the folder the README copies to erd
		String page = layout.read("erd/objects/PERSON/PERSON.html");
		for (String src : new String[] { "../../js/mo.js", "../../js/filtertable.js", "../../index.html" })
		{
			assertTrue(src, page.contains("\"" + src + "\""));
			// Each link is resolved against the source copy of the PERSON folder, so the check
			// fails if a linked script or the index page is missing from src/main/resources.
			assertTrue(src, new File("src/main/resources/psdi/tools/erd/objects/PERSON", src).toPath().normalize().toFile().isFile());
		}
	}

	@Test
	public void erdFindsTheLogicalRelationshipOfASameAsKey() throws Exception
	{
		// CDLINE.PARTNUM is same-as CDPART.PARTNUM, CDPART's key; ERDWithLogicalRelationships is
		// expected to turn this into an UNVERIFIED relationship from CDPART to CDLINE with one key
		// pair.
		sql(layout, "insert into maxobject (objectname, entityname, persistent) values ('CDPART', 'CDPART', 1), ('CDLINE', 'CDLINE', 1)");
		sql(layout, "insert into maxattribute (objectname, attributename, persistent, primarykeycolseq, sameasobject, sameasattribute) values "
				+ "('CDPART', 'PARTNUM', 1, 1, null, null), ('CDLINE', 'PARTNUM', 1, null, 'CDPART', 'PARTNUM')");
		assertEquals(layout.output, 0, layout.run(ERDWithLogicalRelationships.class, "-k" + layout.properties.getPath(), "-o" + layout.tools.getPath()));
		String id = value(layout, "select logicalrelationshipid from logicalrelationship where objectname = 'CDPART' and targetobj = 'CDLINE' and status = 'UNVERIFIED'");
		assertEquals("PARTNUM=PARTNUM", value(layout, "select parentkey || '=' || targetkey from lrkeys where logicalrelationshipid = " + id));
		// GenERD reads the rows' ids and HASLD
		assertEquals(layout.output, 0, layout.run(GenERD.class, "-oCDPART", "-d"));
	}

	@Test
	public void erdWritesTheWorksheetOfAnObjectWithNoClass() throws Exception
	{
		// Uses other names than the CDPART pair so the result does not depend on rows an earlier
		// test left in the shared layout; neither object has a class name.
		sql(layout, "insert into maxobject (objectname, entityname, persistent) values ('X97PART', 'X97PART', 1), ('X97LINE', 'X97LINE', 1)");
		sql(layout, "insert into maxattribute (objectname, attributename, persistent, primarykeycolseq, sameasobject, sameasattribute) values "
				+ "('X97PART', 'PARTNUM', 1, 1, null, null), ('X97LINE', 'PARTNUM', 1, null, 'X97PART', 'PARTNUM')");
		// With -d, a worksheet script for each object is expected in a folder named after it under
		// the -o folder.
		assertEquals(layout.output, 0, layout.run(ERDWithLogicalRelationships.class, "-k" + layout.properties.getPath(), "-o" + layout.tools.getPath(), "-d"));
		assertTrue(layout.read("X97PART/X97PART_ER.dbc").contains("targetobj=\"X97LINE\""));
	}

	@Test
	public void erdRefusesPropertiesItCannotRead() throws Exception
	{
		// A -k folder that holds no maximo.properties must end the run with exit 1 and the
		// file-not-found message, not a NullPointerException.
		assertEquals(layout.output, 1, layout.run(ERDWithLogicalRelationships.class, "-k" + new File(layout.home, "nowhere").getPath()));
		assertTrue(layout.output, layout.output.contains("maximo.properties (No such file or directory)"));
		assertFalse(layout.output, layout.output.contains("NullPointerException"));
	}
}
