/*
 * Both tests work on the in-memory tool database. Each changes rows through one connection, builds
 * a CommonShell over a second connection to the same database, and checks the results through the
 * first. The first test runs the whole upgrade step by class name through runStep and also checks
 * the printed output. The second calls updateRelatedTablesForDomainID on the step directly.
 */
package psdi.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ToolDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.Test;

/**
 * The upgrade shell runs UpgLocLoadMetaData01: search types stored as translated synonyms go back
 * to their internal values, and attributes take their domains from the configuration copies.
 */
public class CommonShellTest
{
	@Test
	public void localizedMetadataIsPutBack() throws Exception
	{
		Connection con = ToolDatabase.memory().connect();
		// The EXACT search type is given a translated value, which the step must turn back into
		// EXACT.
		SQLUtility.doSql(con, "update synonymdomain set value = 'EXACTE' where domainid = 'SEARCHTYPE' and maxvalue = 'EXACT'");
		SQLUtility.doSql(con, "insert into maxattribute (objectname, attributename, searchtype, domainid) values ('CDLOC', 'A', 'EXACTE', null)");
		// The configuration copy carries domain CDDOM while the base row has none; the step is
		// expected to copy CDDOM onto the base row.
		SQLUtility.doSql(con, "insert into maxattributecfg (objectname, attributename, searchtype, domainid) values ('CDLOC', 'A', 'EXACTE', 'CDDOM')");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so whatever the shell prints is already in out when the assertions read
		// it.
		CommonShell shell = new CommonShell(ToolDatabase.memory().connect(), new PrintStream(out, true));
		// runStep reports success as true.
		assertTrue(shell.runStep("psdi.upgrade.V600.UpgLocLoadMetaData01"));

		assertTrue(out.toString(), out.toString().startsWith("Running psdi.upgrade.V600.UpgLocLoadMetaData01"));
		assertEquals("EXACT", SQLUtility.selectFirstString(con, "select searchtype from maxattribute where objectname = 'CDLOC'"));
		assertEquals("EXACT", SQLUtility.selectFirstString(con, "select searchtype from maxattributecfg where objectname = 'CDLOC'"));
		assertEquals("EXACT", SQLUtility.selectFirstString(con, "select value from synonymdomain where domainid = 'SEARCHTYPE' and maxvalue = 'EXACT'"));
		assertEquals("CDDOM", SQLUtility.selectFirstString(con, "select domainid from maxattribute where objectname = 'CDLOC'"));
		// The CDLOC rows are removed so later tests on the same memory database do not see them;
		// the synonym row needs no cleanup, since the step has put it back to EXACT.
		SQLUtility.doSql(con, "delete from maxattribute where objectname = 'CDLOC'");
		SQLUtility.doSql(con, "delete from maxattributecfg where objectname = 'CDLOC'");
	}

	@Test
	public void aRenamedStatusIsTheDefaultOfItsVariable() throws Exception
	{
		Connection con = ToolDatabase.memory().connect();
		// An ORG variable whose default is the old status X97OLD; renaming X97OLD to X97NEW in
		// WOSTATUS must carry the new name into this default.
		SQLUtility.doSql(con, "insert into maxvartype (varname, vartype, defaultvalue, maxvartypeid) values ('WOSTATUSONASNTCOMP', 'ORG', 'X97OLD', maxvartypeseq.nextval)");
		CommonShell shell = new CommonShell(ToolDatabase.memory().connect(), new PrintStream(new ByteArrayOutputStream(), true));
		new psdi.upgrade.V600.UpgLocLoadMetaData01(shell).updateRelatedTablesForDomainID("WOSTATUS", "X97OLD", "X97NEW");
		assertEquals("X97NEW", SQLUtility.selectFirstString(con, "select defaultvalue from maxvartype where varname = 'WOSTATUSONASNTCOMP'"));
	}
}
