/*
 * Every test shares one connection to the in-memory database, made through ScriptDBConnect with a
 * LogSQL that writes into the static log buffer. run wraps a fragment in a script document with
 * its XML header and DOCTYPE, loads it, and runs it through a new ScriptRun on that connection.
 * value reads the first column of the first row as a string. Results are checked both in the
 * metadata tables and in information_schema, and the log is searched for the statement text
 * followed by its result line.
 */
package psdi.dbmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tivoli.maximo.dbmanage.LogSQL;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ScriptDBConnect;
import com.ibm.tivoli.maximo.dbmanage.ToolDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.dbmanage.statement.Script;

/**
 * Change scripts run through ScriptRun on a database the schema loader made, on a connection
 * whose SQL is logged.
 */
public class ScriptRunTest
{
	private static Connection con;
	/**
	 * Shared by all tests and never cleared, so checks on it look for substrings and never compare
	 * the whole log.
	 */
	private static ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception
	{
		// Runs once, before any test.
		con = ScriptDBConnect.getConnection(ToolDatabase.memory().getProperties(), new LogSQL(new PrintStream(log, true)));
	}

	private static void run(String statements) throws Exception
	{
		ScriptRun run = new ScriptRun();
		run.setConnection(con);
		// The fragment can hold a check element ahead of statements, as the skip test does,
		// because it is inserted whole after the description.
		run.setScript(Script.loadScriptText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE script SYSTEM \"script.dtd\">\n"
				+ "<script author=\"test\" scriptname=\"test\"><description>test</description>" + statements + "</script>"));
		run.run();
	}

	private static String value(String sql) throws Exception
	{
		// The assertNull checks below read a null here as "no such row".
		return SQLUtility.selectFirstString(con, sql);
	}

	@Test
	public void aModifiedAttributeChangesItsColumnAndTheSameAsCopies() throws Exception
	{
		run("<statements><define_table object=\"CDM\" description=\"M\" type=\"system\">"
				+ "<attrdef attribute=\"NAME\" maxtype=\"ALN\" length=\"10\" title=\"Name\" remarks=\"Name\"/></define_table>"
				+ "<define_table object=\"CDM2\" description=\"M2\" type=\"system\">"
				+ "<attrdef attribute=\"NAME\" sameasobject=\"CDM\" sameasattribute=\"NAME\" title=\"Name\" remarks=\"Name\"/></define_table>"
				+ "<modify_attribute object=\"CDM\" attribute=\"NAME\" length=\"30\"/></statements>");
		// Both the attribute that was modified and its same-as copy in CDM2 must take the new
		// length.
		for (String t : new String[] { "CDM", "CDM2" })
		{
			assertEquals(t, "30", value("select length from maxattribute where objectname = '" + t + "' and attributename = 'NAME'"));
			// The column length in information_schema checks the physical table, not just the
			// metadata.
			assertEquals(t, "30", value("select character_maximum_length from information_schema.columns where table_name = '" + t + "' and column_name = 'NAME'"));
			// the columns the statement does not name keep their values
			assertEquals(t, t, value("select entityname from maxattribute where objectname = '" + t + "' and attributename = 'NAME'"));
		}
		String sql = log.toString();
		// Each logged statement is followed by a line holding ";", a blank line, and then a
		// comment line with its result.
		assertTrue(sql, sql.contains("alter table cdm modify (name varchar2(30))\n;\n\n// Success."));

		// Dropping the table must remove its physical table, its attribute rows and its index
		// rows.
		run("<statements><drop_table object=\"CDM2\"/></statements>");
		assertNull(value("select table_name from information_schema.tables where table_name = 'CDM2'"));
		assertNull(value("select objectname from maxattribute where objectname = 'CDM2'"));
		assertNull(value("select tbname from maxsysindexes where tbname = 'CDM2'"));
	}

	@Test
	public void anAttributeSameAsAShippedOneTakesItsTypeLengthAndScale() throws Exception
	{
		// the shipped MAXATTRIBUTE rows name no SCALE: the metadata holds 0 for them
		run("<statements><define_table object=\"CDP\" description=\"P\" type=\"system\"><attrdef attribute=\"PERSONID\""
				+ " sameasobject=\"PERSON\" sameasattribute=\"PERSONID\" title=\"Person\" remarks=\"Person\"/></define_table></statements>");
		// Type, length and scale are joined into one string so a single query checks all three.
		assertEquals("UPPER 30 0", value("select maxtype || ' ' || length || ' ' || scale from maxattribute"
				+ " where objectname = 'CDP' and attributename = 'PERSONID'"));
	}

	@Test
	public void anIndexKeyNotAscendingIsDescending() throws Exception
	{
		run("<statements><define_table object=\"X97IX\" description=\"I\" type=\"system\">"
				+ "<attrdef attribute=\"NAME\" maxtype=\"ALN\" length=\"10\" title=\"Name\" remarks=\"Name\"/>"
				+ "<attrdef attribute=\"NOTE\" maxtype=\"ALN\" length=\"10\" title=\"Note\" remarks=\"Note\" persistent=\"false\"/></define_table>"
				+ "<specify_index object=\"X97IX\" name=\"X97IX_D\"><indexkey column=\"NAME\" ascending=\"false\"/></specify_index></statements>");
		assertEquals("DESC", value("select ordering from maxsyskeys where ixname = 'X97IX_D'"));
		// The descending key is checked in both the MAXSYSKEYS metadata and the physical index.
		assertEquals("DESC", value("select ordering_specification from information_schema.index_columns where index_name = 'X97IX_D'"));
		// an attribute made persistent: the table is made again with its column, and the key stays descending
		run("<statements><modify_attribute object=\"X97IX\" attribute=\"NOTE\" persistent=\"true\"/></statements>");
		assertEquals("DESC", value("select ordering_specification from information_schema.index_columns where index_name = 'X97IX_D'"));
	}

	@Test
	public void aRebuildTheDatabaseRefusesKeepsTheTableAndItsRows() throws Exception
	{
		run("<statements><define_table object=\"X04RB\" description=\"R\" type=\"system\">"
				+ "<attrdef attribute=\"NAME\" maxtype=\"ALN\" length=\"10\" title=\"Name\" remarks=\"Name\"/></define_table>"
				+ "<insert table=\"X04RB\"><insertrow><columnvalue column=\"NAME\" string=\"KEPT\"/></insertrow></insert></statements>");
		try
		{
			// a MAXTYPE that is none: the column can't be altered, nor the table made again
			run("<statements><modify_attribute object=\"X04RB\" attribute=\"NAME\" maxtype=\"ALNX\"/></statements>");
			// Reached only if the script ran without an exception.
			fail("the script ran");
		}
		catch (Exception refused)
		{
		}
		// The row inserted before the refused change must still be in the table.
		assertEquals("KEPT", value("select name from x04rb"));
		// The table's index must also survive the refused rebuild.
		assertEquals("X04RB_NDX1", value("select index_name from information_schema.indexes where table_name = 'X04RB'"));
	}

	@Test
	public void aTableDefinedAgainKeepsOnePrimaryKeyIndex() throws Exception
	{
		String define = "<statements><define_table object=\"X04PK\" description=\"P\" type=\"system\" primarykey=\"CODE\">"
				+ "<attrdef attribute=\"CODE\" maxtype=\"UPPER\" length=\"10\" title=\"Code\" remarks=\"Code\" required=\"true\"/></define_table></statements>";
		run(define);
		// The same definition is run a second time.
		run(define);
		// Both counts are taken after the second run, so a repeat that added another primary key
		// index would raise them.
		assertEquals("1", value("select count(*) from maxsysindexes where tbname = 'X04PK' and uniquerule = 'P'"));
		assertEquals("2", value("select count(*) from information_schema.indexes where table_name = 'X04PK'"));
	}

	@Test
	public void aCheckThatMatchesSkipsTheScript() throws Exception
	{
		// skip_script is true, so when the check query returns a row the whole script is skipped;
		// the test relies on MAXVARS holding BASELANGUAGE, so CDSKIPPED is never created.
		run("<check tag=\"SKIPIFTHERE\" group=\"test\" key=\"there\" default=\"Already there\" skip_script=\"true\">"
				+ "<check_query query=\"select 1 from maxvars where varname = 'BASELANGUAGE'\"/></check>"
				+ "<statements><freeform><sql>create table cdskipped (a integer);</sql></freeform></statements>");
		assertNull(value("select table_name from information_schema.tables where table_name = 'CDSKIPPED'"));
	}

	@Test
	public void theSqlLogShowsEachStatementAndItsResult() throws Exception
	{
		// Worked through: the rows are 1 and 2, the update turns them into 2 and 3, and the delete
		// where a = 3 removes one; the expected log lines follow from these counts.
		run("<statements><freeform><sql>create table cdlog (a integer);\ninsert into cdlog (a) values (1);\n"
				+ "insert into cdlog (a) values (2);\nupdate cdlog set a = a + 1;\ndelete from cdlog where a = 3;</sql></freeform></statements>");
		String sql = log.toString();
		assertTrue(sql, sql.contains("insert into cdlog (a) values (2)\n;\n\n// Inserted 1 record."));
		assertTrue(sql, sql.contains("update cdlog set a = a + 1\n;\n\n// Updated 2 records."));
		assertTrue(sql, sql.contains("delete from cdlog where a = 3\n;\n\n// Deleted 1 record."));
	}
}
