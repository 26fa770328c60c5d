/*
 * Applies a numbered series of database upgrade scripts for one product and records progress in a
 * maxvars row, so scripts already applied are skipped on a later run. run builds each script name
 * from the version and a counter, reads the recorded build number, and runs any later script
 * through ScriptExecutionInfo. After each script it stores the new value and commits.
 * setLogAppender must be called before run, because run writes to the appender from its first line
 * with no null check. Build-test mode stops quietly at a missing script and keeps going after a
 * failed one; real mode throws in both cases. The class also serves as the ScriptApp (doSql) and
 * ReportCollector (report) handed to scripts.
 */
package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.log.ScriptApp;
import com.ibm.tivoli.maximo.integrity.Repair;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;

import psdi.dbmanage.Utility;
import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.connection.DatabaseConnectionFactory;
import psdi.dbmanage.log.SummaryLogAppender;

public class RunScripts implements ScriptApp, ReportCollector
{
    private String rootDir;
    /**
     * When true, a missing script ends the loop instead of throwing, and a failing script is
     * recorded as done so the loop can continue.
     */
    private boolean forBuildTest;
    private boolean installMode;
    private PrintStream outPrintStream;
    private ConnectionSource source;
    private HashMap<String, String> params;

    /**
     * Null until setLogAppender is called; run, doSql and the error path all dereference it.
     */
    private SummaryLogAppender summaryLogAppender = null;

    /**
     * @param source used for connectivity
     * @param params An hashmap of extra namevalue variables accepted by updateDB.
     *        Example:
     *        java.util.HashMap<java.lang.String, java.lang.String> params
     *        = new java.util.HashMap<java.lang.String, java.lang.String>();
     *        params.put(<Param Name>, <Param Value>);
     */
    public RunScripts(ConnectionSource source, HashMap<String, String> params,
            String inDir, String rootDir)
    {
        this.source = source;
        this.rootDir = rootDir;
        forBuildTest = false;
        installMode = false;
        outPrintStream = null;

        this.params = params;

    }

    /**
     * Turns on/off build test mode
     */
    public void setForBuildTest(boolean forBuildTest)
    {
        this.forBuildTest = forBuildTest;
    }

    /**
     * Turns on/off INSTALLMODE, default false
     */
    public void setInstallMode(boolean installMode)
    {
        this.installMode = installMode;
    }

    /**
     * Set the print stream to print debug information
     */
    public void setOutPrintStream(PrintStream outPrintStream)
    {
        this.outPrintStream = outPrintStream;
    }

    /**
     * Runs scripts runFromNum+1 through runToNum in order, stopping early when the recorded build
     * number reaches runToNum. tempCon is replaced if a script closes it, so later commits and
     * rollbacks use the live connection.
     */
    public void run(String product, int runFromNum, int runToNum,
            String fileVersion, Connection tempCon, String varName,
            String productDir) throws Exception
    {
        summaryLogAppender.info("product.start",
                new Object[] { product, runFromNum, runToNum, fileVersion,
                               varName, productDir
                });
        DatabaseConnection dc = DatabaseConnectionFactory.getDatabaseConnection(tempCon);
        boolean firstScriptRun = true;
        String fileNameBase = fileVersion;
        String fileName = null;
        ScriptExecutionInfo sl = null;
        // The lower bound is exclusive: runFromNum is treated as already applied.
        int i = runFromNum + 1;
        while (i <= runToNum)
        {

            // Single-digit numbers are zero-padded, so version "V7" gives "V7_03" for i=3 and
            // "V7_12" for i=12.
            if (i >= 0 && i <= 9)
            {
                fileName = fileNameBase + "_0" + i;
            }
            else
            {
                fileName = fileNameBase + "_" + i;
            }
            sl = ScriptExecutionInfo.getScriptExecutionInfo(rootDir, productDir, fileName, dc);
            sl.setLogAppender(summaryLogAppender);
            // Consumes the one-shot useLastGood flag, so it affects only the first script looked
            // up after setUseLastGood(true).
            sl.setUpdateLastGood(usingLastGood());

            if (sl.scriptNotFound())
            {
                // script file not found
                if (!forBuildTest)
                {
                    // if in real mode, report error and throw exception to
                    // stop processing
                    summaryLogAppender.info("scriptapp.comment", "BEGINUPDATEDBERROR");
                    summaryLogAppender.info("scriptapp.comment", "Product: " + product);
                    String msg = "Script class or text file for "
                            + fileName
                            + " does not exist.  Please contact system administrator.";
                    throw new Exception(msg);
                }
                else
                {
                    System.out.println("Test ends at script " + (i - 1));
                    break;
                }
            }
            String newMaxupgStr = "";
            try
            {
                // The stored value is read again on every pass, so a script that moves it forward
                // is seen by the next iteration.
                String lastMaxupgStr = getMaxvarUpgForUpdate(dc, varName);

                // Only the text before the first space is kept, and the build number is whatever
                // follows the first '-'. For "V7-12 extra" this gives "V7-12" and then 12. With no
                // '-', indexOf returns -1, so the whole string is parsed.
                int index = lastMaxupgStr.indexOf(' ');
                if (index > 0)
                {
                    lastMaxupgStr = lastMaxupgStr.substring(0, index);
                }

                int lastMaxupgBldNum = new Integer(
                        lastMaxupgStr.substring(lastMaxupgStr.indexOf("-") + 1));
                // Once the database already records the target build, the pending work is
                // committed and the method ends without running further scripts.
                if (lastMaxupgBldNum == runToNum)
                {
                    dc.commit();
                    return;
                }
                else if (lastMaxupgBldNum < i || fileName.startsWith("HF"))
                {

                    newMaxupgStr = fileVersion + "-" + i;
                    boolean scriptFinished = false;
                    try
                    {
                        sl.setInstallMode(installMode);
                        sl.setUpdateLastGood(true);
                        sl.setParams(params);
                        sl.executeScript(outPrintStream);
                        scriptFinished = true;
                    }
                    finally
                    {
                        summaryLogAppender.info("scriptapp.comment", scriptFinished);
                        // A script may close the connection, so a fresh one is taken from the
                        // source before the maxvars update and commit below.
                        if (dc.isClosed())
                        {
                            tempCon = source.getConnection();
                            dc = DatabaseConnectionFactory.getDatabaseConnection(tempCon);
                        }

                    }


                    // The two maxvars and maxvartype rows are removed once per call, just before
                    // the first script's progress is recorded.
                    if (firstScriptRun)
                    {
                        Utility.updateScriptMaxVar(dc, new String[] { "delete from maxvars where varname in ('BMXLGSTATEMENT','BMXLGFFLINE') ",
                                                                      "delete from maxvartype where varname in ('BMXLGSTATEMENT','BMXLGFFLINE') " });
                        firstScriptRun = false;
                    }
                    // Progress is written and committed per script, so a later failure rolls back
                    // only the failing script.
                    MaxUpgUtil.updateMaxvarUpg(dc, newMaxupgStr, varName);
                    dc.commit();
                    summaryLogAppender.info("scriptapp.comment", "Script: Successful");
                }
                else
                {
                    // Scripts already applied are skipped, but the open transaction is still
                    // committed.
                    dc.commit();
                }

            }
            catch (Exception e)
            {
                // handle error
                summaryLogAppender.info("scriptapp.comment", "BEGINUPDATEDBERROR");
                summaryLogAppender.info("scriptapp.comment", "Product: " + product);

                System.out.println("Error running script: " + fileName);
                summaryLogAppender.info("scriptapp.comment", "Error running script: " + fileName);
                summaryLogAppender.info("scriptapp.comment", "UPDATEDBFILE: "
                        + sl.getScriptFileName());
                summaryLogAppender.info("scriptapp.comment", "Script: Error");
                // Rollback failures are swallowed so the original exception is the one that
                // surfaces or gets reported.
                try
                {
                    if (tempCon != null)
                    {
                        // if error happens, rollback the script
                        tempCon.rollback();
                    }
                }
                catch (Exception e1)
                {
                    // do nothing, there's likely exception before this is call and
                    // the connection is closed
                }
                if (!forBuildTest)
                {
                    // For real mode, exception is thrown to stop processing
                    throw e;
                }
                else
                {
                    ByteArrayOutputStream stackOut = new ByteArrayOutputStream();
                    e.printStackTrace(new PrintWriter(stackOut, true));
                    outPrintStream.println(stackOut.toString());
                    // if build test, update maxvar and keep going.
                    MaxUpgUtil.updateMaxvarUpg(tempCon, newMaxupgStr, varName);
                    tempCon.commit();
                }
                summaryLogAppender.info("scriptapp.comment", "ENDUPDATEDBERROR");

            }
            i++; // Increment the Loop Counter
        }
    }

    /*
     * Retrieve the value of a maxvar from the database, for update
     */
    private String getMaxvarUpgForUpdate(Connection con, String maxvarName)
            throws Exception
    {
        // quotes in the name are doubled so it stays a single SQL literal
        String query = "select varvalue from maxvars where varname = '"
                + (maxvarName == null ? null : maxvarName.replace("'", "''"))
                + "' ";
        return SQLUtility.selectFirstString(con, query);
    }

    /**
     * Executes one raw SQL statement for a running script, logging the statement on failure and
     * always closing the Statement.
     */
    public void doSql(Connection con, String sql) throws Exception
    {
        Statement s = null;
        try
        {
            s = con.createStatement();
            summaryLogAppender.info("scriptapp.comment", "Updatedb dosql: ");
            s.execute(sql);
        }
        catch (Exception e)
        {
            summaryLogAppender.error("scriptapp", "ERROR in executing statement " + sql);
            throw e;
        }
        finally
        {
            if (s != null)
            {
                s.close();
            }
        }
    }

    /**
     * Logs the integrity report, then applies the repair it carries.
     */
    public void report(Report report) throws Exception
    {
        // repair the record
        report.logReport();
        Repair r = report.getRepair();
        r.doRepair();
    }

    /**
     * Returns the pending flag and clears it, so each setUseLastGood(true) is honoured exactly
     * once.
     */
    private boolean usingLastGood()
    {
        boolean ret = useLastGood;
        // resets it to false after the execution
        useLastGood = false;
        return ret;
    }

    public void setUseLastGood(boolean useLastGood)
    {
        this.useLastGood = useLastGood;
    }

    private boolean useLastGood = false;

    public void setLogAppender(SummaryLogAppender logger)
    {
        summaryLogAppender = logger;
    }

}
