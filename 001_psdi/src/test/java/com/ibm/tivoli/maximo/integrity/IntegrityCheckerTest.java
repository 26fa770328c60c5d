/*
 * Tests the integrity checks on the shared in-memory tool database, one check class or group at a
 * time. The test class is itself the ReportCollector, so each check's reports go into reports, and
 * found and first pick them out by message key; their repairs are then run and their effect read
 * back with value. make runs a setup statement and puts its undo at the front of cleanup, so
 * removeRows, which runs after every test, undoes the rows in reverse order. ValidateLogger output
 * goes into out for the whole-run tests. freshDatabaseHasNoError uses its own file database
 * instead.
 */
package com.ibm.tivoli.maximo.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ToolDatabase;
import com.ibm.tivoli.maximo.integrity.check.CheckDomains;
import com.ibm.tivoli.maximo.integrity.check.CheckMaxObjectCfg;
import com.ibm.tivoli.maximo.integrity.check.CheckPendingChanges;
import com.ibm.tivoli.maximo.integrity.check.CheckUserPrivs;
import com.ibm.tivoli.maximo.integrity.check.CheckWorkflowLoop;
import com.ibm.tivoli.maximo.integrity.check.MaxUserGroupsAreGroups;
import com.ibm.tivoli.maximo.integrity.check.VerifyAttributeNumbers;
import com.ibm.tivoli.maximo.integrity.check.VerifyAutoKeyColumns;
import com.ibm.tivoli.maximo.integrity.check.VerifyAutoKeys;
import com.ibm.tivoli.maximo.integrity.check.VerifyIndexRequired;
import com.ibm.tivoli.maximo.integrity.check.VerifyLangColumnClass;
import com.ibm.tivoli.maximo.integrity.check.VerifyMaximoTables;
import com.ibm.tivoli.maximo.integrity.check.VerifyPrimaryKeyColumnSequence;
import com.ibm.tivoli.maximo.integrity.check.VerifySameAs;
import com.ibm.tivoli.maximo.integrity.check.VerifyValueListColumns;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The integrity checker over a database the server's schema loader made: rows made wrong are
 * found, and the repairs offered put them right. Every row a test adds is removed after it.
 */
public class IntegrityCheckerTest implements ReportCollector
{
	/**
	 * The memory database is shared by every test in the JVM, which is why every row made must be
	 * undone.
	 */
	private static Connection con;
	/**
	 * Built once over con for all tests; each check reads the database through it.
	 */
	private static DatabaseInformation di;
	/**
	 * JUnit makes a new instance for each test, so reports starts empty in each one.
	 */
	private List<Report> reports = new ArrayList<Report>();
	/**
	 * A LinkedList so make can push undos to the front and removeRows can run them newest first.
	 */
	private LinkedList<String> cleanup = new LinkedList<String>();
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Both logger streams write into out, so assertions can search one string.
	 */
	private ValidateLogger vl = new ValidateLogger(new PrintStream(out), new PrintStream(out));

	@BeforeClass
	public static void start() throws Exception
	{
		con = ToolDatabase.memory().connect();
		di = new DatabaseInformation(con);
	}

	@After
	public void removeRows() throws Exception
	{
		// Runs the undos newest first, for example deleting dependent rows before the rows they
		// were added against.
		for (String sql : cleanup)
			SQLUtility.doSql(con, sql);
	}

	/**
	 * Every check built with this instance reports here.
	 */
	public void report(Report report)
	{
		reports.add(report);
	}

	/** Runs the statement, and the undo statement after the test. */
	private void make(String sql, String undo) throws Exception
	{
		SQLUtility.doSql(con, sql);
		// An empty undo means an earlier make's undo already removes the row, as the delete of
		// CDOBJ covers its second attribute.
		if (undo.length() > 0)
			cleanup.addFirst(undo);
	}

	/** The reports of the message key, the items of each joined by '|'. */
	private List<String> found(String key)
	{
		// A report whose list holds CDNOENTITY gives "CDNOENTITY|", so the tests match an item
		// with its trailing bar.
		List<String> ret = new ArrayList<String>();
		for (Report r : reports)
			if (r.getMessage().getMessage().getErrorKey().equals(key))
			{
				StringBuilder sb = new StringBuilder();
				for (Object o : r.getMessage().getList())
					sb.append(o).append('|');
				ret.add(sb.toString());
			}
		return ret;
	}

	/**
	 * The first report with the key, or null when no check reported it.
	 */
	private Report first(String key)
	{
		for (Report r : reports)
			if (r.getMessage().getMessage().getErrorKey().equals(key))
				return r;
		return null;
	}

	/**
	 * The first column of the first row, or null when no row matches, which the repair tests use
	 * to show a row is gone.
	 */
	private String value(String sql) throws Exception
	{
		return SQLUtility.selectFirstString(con, sql);
	}

	@Test
	public void runnerReportsCountsAndRepairs() throws Exception
	{
		// A system variable, marked SYSTEM on the next line, given an organization, which the run
		// must report and clear.
		make("insert into maxvars (varname, varvalue, orgid, maxvarsid) values ('CDSYSVAR', 'x', 'EAGLENA', maxvarsseq.nextval)",
				"delete from maxvars where varname = 'CDSYSVAR'");
		make("insert into maxvartype (varname, vartype) values ('CDSYSVAR', 'SYSTEM')", "delete from maxvartype where varname = 'CDSYSVAR'");
		IntegrityChecker checker = new IntegrityChecker();
		checker.setValidateLogger(vl);
		// With repairs on, the run applies the repairs it offers, which is what lets the orgid be
		// cleared.
		checker.setDoRepairs(true);
		checker.run(di);
		assertTrue(out.toString(), out.toString().contains("These system variables have an organization or site:\n\tCDSYSVAR"));
		assertTrue(checker.errorCount > 0);
		assertTrue(checker.repairCount > 0);
		assertNull(value("select orgid from maxvars where varname = 'CDSYSVAR'"));
	}

	@Test
	public void freshDatabaseHasNoError() throws Exception
	{
		// A new file database, so rows other tests left in the shared memory database cannot raise
		// errors.
		Connection fresh = ToolDatabase.file(ToolDatabase.tempFolder("fresh")).connect();
		// a site's measure point settings, posted with their site, and an organization's clearing of reservations
		SQLUtility.doSql(fresh, "insert into maxvars (varname, varvalue, siteid, maxvarsid) values ('AUTOMPWOGEN', '1', 'BEDFORD', maxvarsseq.nextval)");
		SQLUtility.doSql(fresh, "insert into maxvars (varname, varvalue, orgid, maxvarsid) values ('WOSTATUSCLEARRESV', 'COMPLETE', 'EAGLE', maxvarsseq.nextval)");
		IntegrityChecker checker = new IntegrityChecker();
		checker.setValidateLogger(vl);
		checker.run(new DatabaseInformation(fresh));
		assertEquals(out.toString(), 0, checker.errorCount);
		assertFalse("each key has its unique index", out.toString().contains("BMXAA4039W"));
	}

	@Test
	public void objectsTablesAndTheirMetadata() throws Exception
	{
		// Three bad objects: one with no entity name, one non-persistent but with an entity, and
		// one whose table exists only in maxtable.
		make("insert into maxobject (objectname, entityname, persistent) values ('CDNOENTITY', null, 1)", "delete from maxobject where objectname = 'CDNOENTITY'");
		make("insert into maxobject (objectname, entityname, persistent) values ('CDNPENTITY', 'CDNPENTITY', 0)", "delete from maxobject where objectname = 'CDNPENTITY'");
		make("insert into maxobject (objectname, entityname, persistent) values ('CDGONE', 'CDGONE', 1)", "delete from maxobject where objectname = 'CDGONE'");
		make("insert into maxtable (tablename) values ('CDGONE')", "delete from maxtable where tablename = 'CDGONE'");
		// A real table with no maxtable row.
		make("create table cdnative (a integer)", "drop table cdnative");
		new VerifyMaximoTables(di, this, vl).doCheck();

		assertTrue(found("NoEntity").get(0).contains("CDNOENTITY|"));
		assertTrue(found("EntityProblem").get(0).contains("CDNPENTITY|"));
		assertTrue(found("TABLESNOTDBTABLES").toString(), found("TABLESNOTDBTABLES").get(0).contains("CDGONE|"));
		assertTrue(found("TABLESNOTMAXTABLES").toString(), found("TABLESNOTMAXTABLES").get(0).contains("CDNATIVE|"));

		// This repair sets the missing entity name to the object's name.
		first("NoEntity").getRepair().doRepair();
		assertEquals("CDNOENTITY", value("select entityname from maxobject where objectname = 'CDNOENTITY'"));
		// This repair removes both the maxobject row and the maxtable row of the table that does
		// not exist.
		first("TABLESNOTDBTABLES").getRepair().doRepair();
		assertNull(value("select objectname from maxobject where objectname = 'CDGONE'"));
		assertNull(value("select tablename from maxtable where tablename = 'CDGONE'"));
	}

	@Test
	public void usersGroupsAndTheirRepairs() throws Exception
	{
		// A membership for a user who does not exist, a user in no group, and a group that is not
		// a defined group but holds a membership and an application right.
		make("insert into groupuser (groupname, userid) values ('MAXADMIN', 'CDNOUSER')", "delete from groupuser where userid = 'CDNOUSER'");
		make("insert into maxuser (userid, status) values ('CDLONE', 'ACTIVE')", "delete from maxuser where userid = 'CDLONE'");
		make("insert into groupuser (groupname, userid) values ('CDNOGROUP', 'MAXADMIN')", "delete from groupuser where groupname = 'CDNOGROUP'");
		make("insert into applicationauth (groupname, app) values ('CDNOGROUP', 'CDAPP')", "delete from applicationauth where groupname = 'CDNOGROUP'");
		new CheckUserPrivs(di, this, vl).doCheck();
		new MaxUserGroupsAreGroups(di, this, vl).doCheck();

		assertTrue(found("MAXPRIVSWOUSER").get(0).contains("CDNOUSER|"));
		assertTrue(found("USERWOMAXPRIVS").get(0).contains("CDLONE|"));
		// A group that is not a defined group is reported at ERROR level; its list names the
		// member, MAXADMIN.
		assertEquals(Level.ERROR, first("USRGRPNOTMAXGRP").getLevel());
		assertTrue(found("USRGRPNOTMAXGRP").get(0).contains("MAXADMIN"));

		first("MAXPRIVSWOUSER").getRepair().doRepair();
		first("USERWOMAXPRIVS").getRepair().doRepair();
		first("USRGRPNOTMAXGRP").getRepair().doRepair();
		// The repairs delete the orphan membership, the groupless user, and every row of the
		// undefined group, but keep MAXADMIN's own membership.
		assertNull(value("select userid from groupuser where userid = 'CDNOUSER'"));
		assertNull(value("select userid from maxuser where userid = 'CDLONE'"));
		assertNull(value("select groupname from groupuser where groupname = 'CDNOGROUP'"));
		assertNull(value("select groupname from applicationauth where groupname = 'CDNOGROUP'"));
		assertEquals("MAXADMIN", value("select userid from groupuser where userid = 'MAXADMIN' and groupname = 'MAXADMIN'"));
	}

	@Test
	public void domainsAndTheAttributesUsingThem() throws Exception
	{
		// An unknown domain type, a NUMERIC domain declared ALN, and an ALN domain with no values.
		make("insert into maxdomain (domainid, domaintype, maxtype, length) values ('CDBADTYPE', 'NOSUCH', 'ALN', 10)", "delete from maxdomain where domainid = 'CDBADTYPE'");
		make("insert into maxdomain (domainid, domaintype, maxtype, length) values ('CDNUMALN', 'NUMERIC', 'ALN', 10)", "delete from maxdomain where domainid = 'CDNUMALN'");
		make("insert into maxdomain (domainid, domaintype, maxtype, length) values ('CDEMPTY', 'ALN', 'ALN', 10)", "delete from maxdomain where domainid = 'CDEMPTY'");
		// CDLONG allows 20 characters and holds an 18-character value, which is too long for the
		// 8-character attribute that uses it.
		make("insert into maxdomain (domainid, domaintype, maxtype, length) values ('CDLONG', 'ALN', 'ALN', 20)", "delete from maxdomain where domainid = 'CDLONG'");
		make("insert into alndomain (domainid, value, alndomainid) values ('CDLONG', 'A VALUE OF FIFTEEN', alndomainseq.nextval)", "delete from alndomain where domainid = 'CDLONG'");
		// An attribute naming a domain that does not exist.
		make("insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid) values ('CDOBJ', 'NODOM', 'ALN', 10, 1, 'CDNOSUCH')",
				"delete from maxattribute where objectname = 'CDOBJ'");
		make("insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid) values ('CDOBJ', 'SHORT', 'ALN', 8, 1, 'CDLONG')", "");
		new CheckDomains(di, this, vl).doCheck();
		new VerifyValueListColumns(di, this, vl).doCheck();

		assertEquals("CDBADTYPE", first("UNKNOWNDOMAINTYPE").getMessage().getMessage().getParameters()[0]);
		assertEquals(Level.ERROR, first("UNKNOWNDOMAINTYPE").getLevel());
		assertEquals("CDNUMALN", first("BADDOMAINDEF").getMessage().getMessage().getParameters()[0]);
		List<Object> noValues = new ArrayList<Object>();
		for (Report r : reports)
			if (r.getMessage().getMessage().getErrorKey().equals("NODOMAINVALUES"))
				noValues.add(r.getMessage().getMessage().getParameters()[0]);
		assertTrue(noValues.toString(), noValues.contains("CDEMPTY"));
		// The domains already reported for a bad type are not reported again as empty.
		assertFalse("already reported for its type", noValues.contains("CDBADTYPE") || noValues.contains("CDNUMALN"));
		assertEquals("CDOBJ.NODOM", first("MISSINGDOMAIN").getMessage().getMessage().getParameters()[0]);
		assertEquals("CDOBJ.SHORT", first("DomainDataTooBig").getMessage().getMessage().getParameters()[0]);
	}

	@Test
	public void sameAsChainsAndMismatches() throws Exception
	{
		// CDA.ROOT is a root. CDB.MID points to it, and CDC.LEAF points to MID, making a chain.
		// CDD.SHORT is 12 long against ROOT's 20. CDE.LOST points to an attribute that does not
		// exist.
		String[] rows = { "'CDA', 'ROOT', 'ALN', 20, null, null", "'CDB', 'MID', 'ALN', 20, 'CDA', 'ROOT'", "'CDC', 'LEAF', 'ALN', 20, 'CDB', 'MID'",
				"'CDD', 'SHORT', 'ALN', 12, 'CDA', 'ROOT'", "'CDE', 'LOST', 'ALN', 20, 'CDX', 'NONE'" };
		for (String r : rows)
		{
			// Each pass queues the same delete again; running it more than once deletes nothing
			// more.
			make("insert into maxattribute (objectname, attributename, maxtype, length, sameasobject, sameasattribute) values (" + r + ")",
					"delete from maxattribute where objectname in ('CDA', 'CDB', 'CDC', 'CDD', 'CDE')");
			make("insert into maxattributecfg (objectname, attributename, maxtype, length, sameasobject, sameasattribute) values (" + r + ")",
					"delete from maxattributecfg where objectname in ('CDA', 'CDB', 'CDC', 'CDD', 'CDE')");
		}
		new VerifySameAs(di, this, vl).doCheck();

		assertTrue(found("MISSINGSAMEAS").get(0).contains("CDE.LOST|"));
		// MID is reported because it is itself same-as while CDC treats it as a root.
		assertTrue(found("ROOTANDSAMEAS").get(0).contains("CDB MID|"));
		assertTrue(found("MISMATCHSAMEAS").toString(), found("MISMATCHSAMEAS").get(0).contains("CDD.SHORT same as CDA.ROOT"));

		first("ROOTANDSAMEAS").getRepair().doRepair();
		first("MISMATCHSAMEAS").getRepair().doRepair();
		// The chain repair points CDC straight at the real root, CDA.
		assertEquals("CDA", value("select sameasobject from maxattributecfg where objectname = 'CDC'"));
		// The mismatch repair copies the root's length of 20 onto CDD.
		assertEquals("20", value("select length from maxattributecfg where objectname = 'CDD'"));
	}

	@Test
	public void autokeysUnusedAndMissing() throws Exception
	{
		// An autokey no column uses. The undo also removes the CDORGKEY rows the repair adds.
		make("insert into autokey (autokeyname, seed) values ('CDUNUSED', 1)", "delete from autokey where autokeyname in ('CDUNUSED', 'CDORGKEY')");
		make("insert into organization (orgid) values ('CDORG')", "delete from organization where orgid = 'CDORG'");
		// An organization-level object whose attribute uses CDORGKEY, which has no autokey row for
		// any organization.
		make("insert into maxobject (objectname, entityname, siteorgtype) values ('CDORGOBJ', 'CDORGOBJ', 'ORG')", "delete from maxobject where objectname = 'CDORGOBJ'");
		make("insert into maxattribute (objectname, attributename, autokeyname) values ('CDORGOBJ', 'NUM', 'CDORGKEY')", "delete from maxattribute where objectname = 'CDORGOBJ'");
		new VerifyAutoKeys(di, this, vl).doCheck();
		new VerifyAutoKeyColumns(di, this, vl).doCheck();

		assertTrue(found("AUTOKEYWOCOLUMN").get(0).contains("CDUNUSED|"));
		Report missing = null;
		for (Report r : reports)
			if (r.getMessage().getMessage().getErrorKey().equals("COLUMNWOAUTOKEY") && "CDORGKEY".equals(r.getMessage().getMessage().getParameters()[2]))
				missing = r;
		assertNotNull(missing);

		first("AUTOKEYWOCOLUMN").getRepair().doRepair();
		missing.getRepair().doRepair();
		assertNull(value("select autokeyname from autokey where autokeyname = 'CDUNUSED'"));
		assertEquals("CDORG", value("select orgid from autokey where autokeyname = 'CDORGKEY' and orgid = 'CDORG'"));
		// Cleared and checked again to show the repair left no organization without its key row.
		reports.clear();
		new VerifyAutoKeyColumns(di, this, vl).doCheck();
		for (Report r : reports)
			assertNotEquals("every organization has its row now", "CDORGKEY", r.getMessage().getMessage().getParameters()[2]);
	}

	/** The counter added counts on after the highest number in use. */
	@Test
	public void siteObjectAutokeyRepairAddsTheCounterOfTheOrganizationLackingIt() throws Exception
	{
		// CDHAS already has the key with seed 7; CDLACKS has none.
		make("insert into organization (orgid) values ('CDHAS'), ('CDLACKS')", "delete from organization where orgid in ('CDHAS', 'CDLACKS')");
		make("insert into site (siteid, orgid) values ('CDHAS1', 'CDHAS'), ('CDLACKS1', 'CDLACKS')", "delete from site where siteid in ('CDHAS1', 'CDLACKS1')");
		make("insert into autokey (autokeyname, seed, orgid) values ('CDSITEKEY', 7, 'CDHAS')", "delete from autokey where autokeyname = 'CDSITEKEY'");
		make("insert into maxobject (objectname, entityname, siteorgtype) values ('CDSITEOBJ', 'CDSITEOBJ', 'SITE')", "delete from maxobject where objectname = 'CDSITEOBJ'");
		make("insert into maxattribute (objectname, attributename, autokeyname) values ('CDSITEOBJ', 'NUM', 'CDSITEKEY')", "delete from maxattribute where objectname = 'CDSITEOBJ'");
		make("create table cdsiteobj (num varchar2(10))", "drop table cdsiteobj");
		// 1001 and 1002 are numbers and A7 is not, so the counter added must start after 1002, at
		// 1003, and CDHAS's seed of 7 is not used.
		make("insert into cdsiteobj (num) values ('1001'), ('1002'), ('A7')", "");
		new VerifyAutoKeyColumns(di, this, vl).doCheck();
		// Runs every repair reported for the key, which adds only the row of the organization
		// lacking it.
		for (Report r : reports)
			if ("CDSITEKEY".equals(r.getMessage().getMessage().getParameters()[2]))
				r.getRepair().doRepair();

		assertEquals("1", value("select count(*) from autokey where autokeyname = 'CDSITEKEY' and orgid = 'CDHAS'"));
		// The added row belongs to the organization, with no site, and has seed 1003.
		assertEquals("CDLACKS|null|1003", value("select orgid || '|' || coalesce(siteid, 'null') || '|' || seed from autokey where autokeyname = 'CDSITEKEY' and orgid = 'CDLACKS'"));
	}

	@Test
	public void keySequencesAndRequiredIndexes() throws Exception
	{
		// Primary key sequences 1 and 3 leave a gap.
		make("insert into maxtable (tablename, uniquecolumnname) values ('CDKEYS', 'CDKEYSID')", "delete from maxtable where tablename = 'CDKEYS'");
		make("insert into maxattribute (objectname, attributename, primarykeycolseq) values ('CDKEYS', 'A', 1)", "delete from maxattribute where objectname = 'CDKEYS'");
		make("insert into maxattribute (objectname, attributename, primarykeycolseq) values ('CDKEYS', 'B', 3)", "");
		// The unique index on the unique id column is marked not required; the non-unique index on
		// A is marked required.
		make("insert into maxsysindexes (name, tbname, uniquerule, required) values ('CDKEYS_NDX1', 'CDKEYS', 'U', 0)", "delete from maxsysindexes where tbname = 'CDKEYS'");
		make("insert into maxsysindexes (name, tbname, uniquerule, required) values ('CDKEYS_NDX2', 'CDKEYS', 'D', 1)", "");
		make("insert into maxsyskeys (ixname, colname, colseq) values ('CDKEYS_NDX1', 'CDKEYSID', 1)", "delete from maxsyskeys where ixname like 'CDKEYS%'");
		make("insert into maxsyskeys (ixname, colname, colseq) values ('CDKEYS_NDX2', 'A', 1)", "");
		new VerifyPrimaryKeyColumnSequence(di, this, vl).doCheck();
		new VerifyIndexRequired(di, this, vl).doCheck();

		assertTrue(found("BADPRIMARYSEQ").get(0).contains("CDKEYS|"));
		assertTrue(found("ReqdIndxNoMark").get(0).contains("CDKEYS_NDX1"));
		assertTrue(found("ReqdIndxMismark").get(0).contains("CDKEYS_NDX2"));
		// The repairs flip each required flag, to 1 and to 0.
		first("ReqdIndxNoMark").getRepair().doRepair();
		first("ReqdIndxMismark").getRepair().doRepair();
		assertEquals("1", value("select required from maxsysindexes where name = 'CDKEYS_NDX1'"));
		assertEquals("0", value("select required from maxsysindexes where name = 'CDKEYS_NDX2'"));
	}

	@Test
	public void workflowSubProcessLoop() throws Exception
	{
		// CDMAIN calls CDSUBA, which calls CDSUBB; no loop yet.
		make("insert into wfprocess (processname, processrev, active) values ('CDMAIN', 1, 1)", "delete from wfprocess where processname = 'CDMAIN'");
		make("insert into wfrevision (processname, processrev, revision, mainprocess) values ('CDMAIN', 1, 1, 'CDMAIN')", "delete from wfrevision where mainprocess = 'CDMAIN'");
		make("insert into wfrevision (processname, processrev, revision, mainprocess) values ('CDSUBA', 1, 1, 'CDMAIN')", "");
		make("insert into wfrevision (processname, processrev, revision, mainprocess) values ('CDSUBB', 1, 1, 'CDMAIN')", "");
		make("insert into wfsubprocess (processname, processrev, subprocessname) values ('CDMAIN', 1, 'CDSUBA')", "delete from wfsubprocess where processname like 'CD%'");
		make("insert into wfsubprocess (processname, processrev, subprocessname) values ('CDSUBA', 1, 'CDSUBB')", "");
		new CheckWorkflowLoop(di, this, vl).doCheck();
		assertNull("no loop yet", first("WFLOOP"));

		// CDSUBB calling back to CDSUBA closes the loop that the report traces.
		make("insert into wfsubprocess (processname, processrev, subprocessname) values ('CDSUBB', 1, 'CDSUBA')", "");
		new CheckWorkflowLoop(di, this, vl).doCheck();
		assertEquals("[CDSUBA -> CDSUBB -> CDSUBA|]", found("WFLOOP").toString());
	}

	@Test
	public void pendingChangesHoldBackTheLanguageCheck() throws Exception
	{
		// A table with language column LANGCODE, plus a configuration row marked A, which counts
		// as a pending change.
		make("insert into maxobject (objectname, entityname) values ('CDLANG', 'CDLANG')", "delete from maxobject where objectname = 'CDLANG'");
		make("insert into maxtable (tablename, langcolumnname) values ('CDLANG', 'LANGCODE')", "delete from maxtable where tablename = 'CDLANG'");
		make("insert into maxattribute (objectname, attributename, entityname, columnname) values ('CDLANG', 'LANGCODE', 'CDLANG', 'LANGCODE')",
				"delete from maxattribute where objectname = 'CDLANG'");
		make("insert into maxobjectcfg (objectname, changed) values ('CDLANG', 'A')", "delete from maxobjectcfg where objectname = 'CDLANG'");
		new CheckPendingChanges(di, this, vl).doCheck();
		new VerifyLangColumnClass(di, this, vl).doCheck();
		assertNotNull(first("CHANGESPENDING"));
		// The language check holds back while changes are pending.
		assertNull("skipped while changes are pending", first("notlangcodeclass"));

		// Updated directly; the configuration row's undo still deletes it after the test.
		SQLUtility.doSql(con, "update maxobjectcfg set changed = 'N' where objectname = 'CDLANG'");
		// Cleared so the second run's reports are not mixed with the first run's.
		reports.clear();
		new CheckPendingChanges(di, this, vl).doCheck();
		new VerifyLangColumnClass(di, this, vl).doCheck();
		assertNull(first("CHANGESPENDING"));
		assertEquals("CDLANG.LANGCODE", first("notlangcodeclass").getMessage().getMessage().getParameters()[0]);
	}

	@Test
	public void attributeNumbersAndConfigurationCopies() throws Exception
	{
		// Attribute numbers 1 and 3 leave a gap; the configuration copy of B has 3 as well.
		make("insert into maxattribute (objectname, attributename, attributeno) values ('CDNUM', 'A', 1)", "delete from maxattribute where objectname = 'CDNUM'");
		make("insert into maxattribute (objectname, attributename, attributeno) values ('CDNUM', 'B', 3)", "");
		make("insert into maxattributecfg (objectname, attributename, attributeno) values ('CDNUM', 'B', 3)", "delete from maxattributecfg where objectname = 'CDNUM'");
		// The MAXUSER configuration row has a description that differs from the object's; CDEXTRA
		// has a configuration row but no object.
		make("insert into maxobjectcfg (objectname, description, changed) values ('MAXUSER', 'Not the users', 'N')", "delete from maxobjectcfg where objectname in ('MAXUSER', 'CDEXTRA')");
		make("insert into maxobjectcfg (objectname, changed) values ('CDEXTRA', 'N')", "");
		new VerifyAttributeNumbers(di, this, vl).doCheck();
		new CheckMaxObjectCfg(di, this, vl).doCheck();

		assertTrue(found("BADATTRNUMBERS").get(0).contains("CDNUM|"));
		first("BADATTRNUMBERS").getRepair().doRepair();
		// The repair renumbers B to 2 in maxattribute and maxattributecfg alike.
		assertEquals("2", value("select attributeno from maxattribute where objectname = 'CDNUM' and attributename = 'B'"));
		assertEquals("2", value("select attributeno from maxattributecfg where objectname = 'CDNUM' and attributename = 'B'"));

		List<String> mismatches = new ArrayList<String>();
		for (Report r : reports)
			if (r.getMessage().getMessage().getErrorKey().equals("CONFIGMISMATCH"))
			{
				Object[] p = r.getMessage().getMessage().getParameters();
				// Parameters 2, 3 and 5 give object, attribute and the configuration value, as the
				// expected MAXUSER.DESCRIPTION entry shows.
				mismatches.add(p[2] + "." + p[3] + "=" + p[5]);
			}
		assertTrue(mismatches.toString(), mismatches.contains("MAXUSER.DESCRIPTION=Not the users"));
		assertTrue(first("extraCFGrow").getMessage().getMessage().getParameters()[2].toString().contains("CDEXTRA"));
	}
}
