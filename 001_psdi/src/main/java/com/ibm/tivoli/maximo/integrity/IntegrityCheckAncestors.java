/*
 * Runs a command-line integrity check of hierarchy ancestor tables and reports what it finds. main
 * calls three steps in a fixed order: parse the options, open timestamped log and listing files,
 * then connect to the database and run the check. Each step returns 0 or 1, and a nonzero result
 * skips the later steps and becomes the exit code. The instance is passed to AncestorCheck as its
 * ReportCollector, so report() logs each finding, counts errors and warnings, and applies the
 * attached repair when the -r option was given. The static validateLogger is set once during
 * logging setup and is shared by processing and reporting.
 */
package com.ibm.tivoli.maximo.integrity;

import com.ibm.db2.jcc.DB2Driver;
import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.MaximoMessage;
import com.ibm.tivoli.maximo.dbmanage.ScriptDBConnect;
import com.ibm.tivoli.maximo.dbmanage.log.DBScriptTimingAppender;
import com.ibm.tivoli.maximo.dbmanage.log.ScriptApp;
import com.ibm.tivoli.maximo.integrity.check.AncestorCheck;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

import org.apache.log4j.Level;

import psdi.util.MXProperties;

public class IntegrityCheckAncestors implements ReportCollector, ICConstants, ScriptApp
{
    
    private static ValidateLogger validateLogger = null;
    private static ICLogger icl = null;

    /**
     * The exit code is the first nonzero step result, or 0 if every step succeeds.
     */
    public static void main(String[] args) {

        int exitLevel = 0;

        IntegrityCheckAncestors ica = new IntegrityCheckAncestors();
        exitLevel = ica.giveCommandLine(args);
        if (exitLevel == 0) {
            exitLevel = ica.setLogging();
        }
        if (exitLevel == 0) {
            exitLevel = ica.process();
        }
        
        // validateLogger is only set by setLogging: when the log can't be opened there is none to close.
        if (validateLogger != null)
            validateLogger.info("scriptapp.close", "close");
        
        System.exit(exitLevel);

    }

    SQLServerDriver sqlServerDriver;
    DB2Driver db2Driver;
    OracleDriver oracleDriver;
    /**
     * Set by the -r option. When false, findings are only logged and counted, and no repair runs.
     */
    boolean doRepairs = false;

    /**
     * Creates a log folder under the working directory if needed. It opens a .log and a .lis file
     * that share one base name: AncestorCheck followed by a fourteen-digit timestamp. Any
     * exception prints a stack trace and returns 1, so main skips processing.
     */
    private int setLogging() {
        try
        {
            File ldir = new File(".");
            File logDir = new File(ldir, "log");
            if ( !logDir.exists() )
            {
                System.out.println("creating log directory");
                logDir.mkdir();
            }
            String nameBase = getTimeFileName("AncestorCheck");
            File logFile = new File(logDir, nameBase+".log");
            PrintStream log = new PrintStream(logFile);
            File lisFile = new File(logDir, nameBase+".lis");
            PrintStream lis = new PrintStream(lisFile);
            validateLogger = new ValidateLogger(log, lis);
            DBScriptTimingAppender.setup();
        }
        catch (Exception e){
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    /**
     * Options are matched case-insensitively by their first two characters. For example, "-REPAIR"
     * turns on repairs, and "-Kconf" sets propdir to "conf". The value is cut from the original
     * argument, so it keeps its case. Unknown options are printed and skipped, and the method
     * always returns 0.
     */
    private int giveCommandLine(String[] args) {
        for (String arg : args) {
            String argLower = arg.toLowerCase();
            if (argLower.startsWith("-r")) {
                doRepairs = true;
            }
            else if (argLower.startsWith("-k")) {
                if (arg.length() < 3) {
                    System.out.println("-k option mising value");
                }
                propdir = arg.substring(2);
            }
            else if (argLower.startsWith("-f")) {
                if (arg.length() < 3) {
                    System.out.println("-f option mising value");
                }
                propfile = arg.substring(2);
            }
            else {
                System.out.println("Unrecogized option ignored: "+arg);
            }
        }
        return 0;
    }

    /**
     * The default path is relative to the working directory.
     */
    private String propdir=".."+File.separator+".."+File.separator+"applications"+File.separator+"maximo"+File.separator+"properties";
    private String propfile="maximo.properties";

    /**
     * Reads the properties file at propdir/propfile and opens a connection, with SQL logging when
     * a logger exists. The schema comes from mxe.db.schemaowner and defaults to MAXIMO. Checks run
     * in list order, each sending findings back through report(). Any exception returns 1.
     */
    private int process() {
        
        try
        {
            FileInputStream fis = new FileInputStream(propdir+File.separator+propfile);
            Properties properties = MXProperties.loadProperties(fis, false);
            Connection con = null;
            if (validateLogger!=null) {
                con = ScriptDBConnect.getConnection(properties, validateLogger.getSQLLogger());
            }
            else {
                con = ScriptDBConnect.getConnection(properties);
            }
            // With auto-commit on, each statement commits as it runs, so repairs made inside
            // report() persist without an explicit commit.
            con.setAutoCommit(true);
            MaximoMessage.setDatabaseConnection(con);
            DatabaseInformation mdi = new DatabaseInformation(con);
            mdi.setSchema(properties.getProperty("mxe.db.schemaowner","MAXIMO"));
            
            List<IntegrityCheck> checklist = new LinkedList<IntegrityCheck>();
            checklist.add(new AncestorCheck(mdi, this, validateLogger));
            
            for (IntegrityCheck ic : checklist) {
                ic.doCheck();
            }
            // The totals are written once, after every check has finished, so they cover all
            // reports.
            validateLogger.info("scriptapp.comment", new MXExceptionWithDefault("integrity", "Counts", "Found {0} errors and {1} warnings.",new Object[] {errorCount, warnCount}));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 1;
        }
        
        return 0;
    }
    
    /**
     * These counters are changed only by report() and are read for the summary line.
     */
    int errorCount = 0;
    int warnCount = 0;

    /**
     * Logs the report before any repair runs. ERROR or higher counts as an error, WARN counts as a
     * warning, and lower levels count as neither. A repair runs only in -r mode and only when the
     * report carries one. Exceptions from logging or repair propagate to the check that reported.
     */
    @Override
    public void report(Report report) throws Exception
    {
        report.setValidateLogger(validateLogger);
        report.logReport();
        
        Level level = report.getLevel();
        if ( level.isGreaterOrEqual(Level.ERROR) )
        {
            errorCount++;
        }
        else
        if ( level.isGreaterOrEqual(Level.WARN) )
        {
            warnCount++;
        }
        
        if (doRepairs) {
            Repair repair = report.getRepair();
            if ( repair!=null )
            {
                repair.doRepair();
            }
        }
        
    }
    /**
     * Builds prefix plus yyyyMMddHHmmss from the local time, leaving out a null prefix. Calendar
     * months are zero-based, so the code adds 1: index 2 becomes "03". Each field after the year
     * is zero-padded to two digits.
     */
    public static String getTimeFileName(String prefix)
    {
        StringBuilder newFileName = new StringBuilder();
        if ( prefix != null )
        {
            newFileName.append(prefix);
        }
        GregorianCalendar cal = new GregorianCalendar();
        newFileName.append(cal.get(GregorianCalendar.YEAR));
        newFileName.append(String.format("%02d",cal.get(GregorianCalendar.MONTH)+1));
        newFileName.append(String.format("%02d",cal.get(GregorianCalendar.DAY_OF_MONTH)));
        newFileName.append(String.format("%02d",cal.get(GregorianCalendar.HOUR_OF_DAY)));
        newFileName.append(String.format("%02d",cal.get(GregorianCalendar.MINUTE)));
        newFileName.append(String.format("%02d",cal.get(GregorianCalendar.SECOND)));

        return newFileName.toString();
    }

}
