/*
 * Runs the database integrity checks from the command line. main parses the options, opens the
 * timestamped log and listing, connects with the properties file and hands a DatabaseInformation
 * to run. run executes the checks from getChecks in list order, and each check calls back
 * report(). report logs the finding, counts it as an error or a warning and, only when repairs are
 * on, applies the repair it carries. The counters span all the checks of one run, and vl must be
 * set before run or report is called.
 */
package com.ibm.tivoli.maximo.integrity;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.MaximoMessage;
import com.ibm.tivoli.maximo.dbmanage.ScriptDBConnect;
import com.ibm.tivoli.maximo.dbmanage.ServerType;
import com.ibm.tivoli.maximo.dbmanage.log.ScriptApp;
import com.ibm.tivoli.maximo.integrity.check.AllPersistentColumnsHaveTables;
import com.ibm.tivoli.maximo.integrity.check.AncestorCheck;
import com.ibm.tivoli.maximo.integrity.check.CheckDomains;
import com.ibm.tivoli.maximo.integrity.check.CheckGroupPrivs;
import com.ibm.tivoli.maximo.integrity.check.CheckMaxObjectCfg;
import com.ibm.tivoli.maximo.integrity.check.CheckMaxVars;
import com.ibm.tivoli.maximo.integrity.check.CheckPendingChanges;
import com.ibm.tivoli.maximo.integrity.check.CheckSearchTypes;
import com.ibm.tivoli.maximo.integrity.check.CheckUserPrivs;
import com.ibm.tivoli.maximo.integrity.check.CheckWorkflowLoop;
import com.ibm.tivoli.maximo.integrity.check.DB2TableColumnData;
import com.ibm.tivoli.maximo.integrity.check.MaxAppsHaveTables;
import com.ibm.tivoli.maximo.integrity.check.MaxUserGroupsAreGroups;
import com.ibm.tivoli.maximo.integrity.check.ValidAuditTable;
import com.ibm.tivoli.maximo.integrity.check.ValidExtends;
import com.ibm.tivoli.maximo.integrity.check.VerifyAppMenuPositions;
import com.ibm.tivoli.maximo.integrity.check.VerifyAttributeNumbers;
import com.ibm.tivoli.maximo.integrity.check.VerifyAutoKeyColumns;
import com.ibm.tivoli.maximo.integrity.check.VerifyAutoKeys;
import com.ibm.tivoli.maximo.integrity.check.VerifyGLAccountColumns;
import com.ibm.tivoli.maximo.integrity.check.VerifyIndexRequired;
import com.ibm.tivoli.maximo.integrity.check.VerifyLangColumnClass;
import com.ibm.tivoli.maximo.integrity.check.VerifyMTExtensionViews;
import com.ibm.tivoli.maximo.integrity.check.VerifyMaximoTables;
import com.ibm.tivoli.maximo.integrity.check.VerifyPrimaryKeyColumnSequence;
import com.ibm.tivoli.maximo.integrity.check.VerifySameAs;
import com.ibm.tivoli.maximo.integrity.check.VerifyUniqueColumnIndex;
import com.ibm.tivoli.maximo.integrity.check.VerifyValueListColumns;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;

import psdi.util.MXProperties;

/**
 * Command-line integrity checker: runs every check over the metadata and catalog of the database
 * that maximo.properties names, writes the findings to log/IntegrityCheck*.log and .lis and, with
 * -r, applies the repairs the findings offer.
 * <p>
 * Options: -k properties directory (default ../../applications/maximo/properties, as the other tools),
 * -f properties file (default maximo.properties),
 * -r repair.
 */
public class IntegrityChecker implements ReportCollector, ICConstants, ScriptApp
{
	/**
	 * Relative to the working directory; -k replaces the whole path.
	 */
	private String propdir = ".." + File.separator + ".." + File.separator + "applications" + File.separator + "maximo" + File.separator + "properties";
	private String propfile = "maximo.properties";
	private boolean doRepairs = false;
	private ValidateLogger vl;
	/**
	 * Findings at ERROR or above, and at WARN but below ERROR; main reads them for its summary.
	 */
	int errorCount = 0;
	int warnCount = 0;
	int repairCount = 0;

	public static void main(String[] args)
	{
		IntegrityChecker checker = new IntegrityChecker();
		// Options match by prefix, ignoring case, with the value right after and no space:
		// -kC:\props gives propdir C:\props, and any argument starting -r, such as -repair, turns
		// repairs on.
		for (String arg : args)
		{
			String a = arg.toLowerCase();
			if (a.startsWith("-r"))
				checker.doRepairs = true;
			else if (a.startsWith("-k"))
				checker.propdir = arg.substring(2);
			else if (a.startsWith("-f"))
				checker.propfile = arg.substring(2);
			else
				System.out.println("Unrecognized option ignored: " + arg);
		}
		int exit = 0;
		try
		{
			// The logger is opened before connecting because the connection takes its SQL logger
			// from vl.
			ICLogger icl = new ICLogger(IntegrityCheckAncestors.getTimeFileName(LOGPREFIX));
			checker.vl = icl.open();
			Properties properties = MXProperties.loadProperties(new FileInputStream(checker.propdir + File.separator + checker.propfile), false);
			Connection con = ScriptDBConnect.getConnection(properties, checker.vl.getSQLLogger());
			// With autocommit on, each statement, including any that a repair issues, commits at
			// once.
			con.setAutoCommit(true);
			DatabaseInformation di = new DatabaseInformation(con);
			// A null schema owner leaves the metadata table lookups unrestricted by schema.
			di.setSchema(properties.getProperty("mxe.db.schemaowner"));
			checker.run(di);
			con.close();
			System.out.println("Found " + checker.errorCount + " errors and " + checker.warnCount + " warnings; " + checker.repairCount
					+ " repairs applied. See " + icl.getListingFile().getPath());
		}
		catch (Exception e)
		{
			// Any failure, such as a missing properties file or a failed connection, skips the
			// summary line and exits with status 1.
			e.printStackTrace();
			exit = 1;
		}
		// vl stays null when the log files could not be opened, so no close message is logged
		// then.
		if (checker.vl != null)
			checker.vl.info(SCRIPTAPP_CLOSE, "close");
		System.exit(exit);
	}

	/**
	 * Runs the checks, in order, on the database; each finding comes back through report().
	 */
	public void run(DatabaseInformation di) throws Exception
	{
		// This is set before any check runs, because titles and findings are turned into text and
		// levels through MaximoMessage.
		MaximoMessage.setDatabaseConnection(di.getConnection());
		// An exception from one check stops the loop, so the later checks and the counts line are
		// skipped.
		for (IntegrityCheck ic : getChecks(di))
			ic.doCheck();
		vl.info(SCRIPTAPP_COMMENT, new MXExceptionWithDefault("integrity", "Counts", "Found {0} errors and {1} warnings.", new Object[] {
				errorCount, warnCount }));
	}

	/**
	 * Every check, the pending changes first (others depend on what it finds).
	 */
	public List<IntegrityCheck> getChecks(DatabaseInformation di) throws Exception
	{
		List<IntegrityCheck> checks = new LinkedList<IntegrityCheck>();
		checks.add(new CheckPendingChanges(di, this, vl));
		checks.add(new VerifyMaximoTables(di, this, vl));
		checks.add(new AllPersistentColumnsHaveTables(di, this, vl));
		checks.add(new ValidExtends(di, this, vl));
		checks.add(new ValidAuditTable(di, this, vl));
		checks.add(new VerifySameAs(di, this, vl));
		checks.add(new VerifyValueListColumns(di, this, vl));
		checks.add(new CheckDomains(di, this, vl));
		checks.add(new VerifyGLAccountColumns(di, this, vl));
		checks.add(new VerifyAutoKeys(di, this, vl));
		checks.add(new VerifyAutoKeyColumns(di, this, vl));
		checks.add(new VerifyUniqueColumnIndex(di, this, vl));
		checks.add(new VerifyIndexRequired(di, this, vl));
		checks.add(new VerifyPrimaryKeyColumnSequence(di, this, vl));
		checks.add(new VerifyAttributeNumbers(di, this, vl));
		checks.add(new VerifyLangColumnClass(di, this, vl));
		checks.add(new CheckSearchTypes(di, this, vl));
		checks.add(new VerifyMTExtensionViews(di, this, vl));
		checks.add(new CheckMaxObjectCfg(di, this, vl));
		checks.add(new CheckMaxVars(di, this, vl));
		checks.add(new CheckUserPrivs(di, this, vl));
		checks.add(new CheckGroupPrivs(di, this, vl));
		checks.add(new MaxUserGroupsAreGroups(di, this, vl));
		checks.add(new MaxAppsHaveTables(di, this, vl));
		checks.add(new VerifyAppMenuPositions(di, this, vl));
		checks.add(new CheckWorkflowLoop(di, this, vl));
		checks.add(new AncestorCheck(di, this, vl));
		// The DB2 column-data check is added only on DB2, after all the others.
		if (di.getServerType() == ServerType.DB2)
			checks.add(new DB2TableColumnData(di, this, vl));
		return checks;
	}

	/**
	 * Needed before run when the checker is driven from outside main.
	 */
	public void setValidateLogger(ValidateLogger vl)
	{
		this.vl = vl;
	}

	public void setDoRepairs(boolean doRepairs)
	{
		this.doRepairs = doRepairs;
	}

	/**
	 * Logs the finding, counts it, and with -r applies its repair.
	 */
	public void report(Report report) throws Exception
	{
		// The report is bound to this run's logger, whatever logger the check gave it.
		report.setValidateLogger(vl);
		report.logReport();
		// Log4j levels are ordered, so FATAL also counts as an error, and INFO findings are
		// counted in neither.
		if (report.getLevel().isGreaterOrEqual(Level.ERROR))
			errorCount++;
		else if (report.getLevel().isGreaterOrEqual(Level.WARN))
			warnCount++;
		// Without -r a repair is only announced in the report text. A failing repair throws out of
		// report and stops the run.
		if (doRepairs && report.getRepair() != null)
		{
			report.getRepair().doRepair();
			repairCount++;
		}
	}
}
