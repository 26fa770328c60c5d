/*
 * Finds persistent columns of audited tables that have no matching column in the table's E-Audit
 * table, reports them, and adds them by building and running a repair script. main reads the
 * arguments, sets up the summary log and the database connection, calls checkAndRepair, and
 * finally calls close, which commits and closes the connection. checkAndRepair runs one query for
 * all missing columns and walks the rows in base-table order. Each base table gets one
 * add_attributes statement for its audit table, with one attrdef child per missing column. The
 * finished Script is executed through ScriptRun on the same connection.
 */
package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.log.ScriptApp;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import psdi.dbmanage.FrameworkData;
import psdi.dbmanage.ScriptRun;
import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.connection.DatabaseConnectionFactory;
import psdi.dbmanage.log.SummaryLogAppender;
import psdi.dbmanage.statement.AddAttributesStatement;
import psdi.dbmanage.statement.Script;
import psdi.dbmanage.statement.StatementElement;

public class EAuditFix extends CommandLineApp implements ScriptApp
{
    /**
     * Wrapped connection set by setConnection; checkAndRepair uses it to query and to run the
     * script, and close commits and closes it.
     */
    private DatabaseConnection dc = null;
    /**
     * Count of missing columns from the last checkAndRepair run; stays 0 until that method has run
     * its query.
     */
    private int numMissing = 0;
    private String logFileName = null;
    // This query finds persistent columns of audited tables that are missing from
    // the E-Audit table named for that base table in maxtable.
    private static final String MISSINGCOLQUERY =
       "select b.objectname, b.attributename, b.mustbe, b.remarks, b.sameasattribute, b.sameasobject, b.title, b.userdefined \n" +
       "    from maxattribute b where b.persistent = 1 and b.objectname in (select tablename from maxtable where eaudittbname is not null) \n" +
       "    and not exists (select 1 from maxattribute where objectname = (select eaudittbname from maxtable where tablename = b.objectname) and attributename = b.attributename) \n" +
       "    order by b.objectname, b.attributeno";
    /**
     * COLNAME and COLDEF are parallel: entry i of COLDEF is the type read for column i of
     * MISSINGCOLQUERY's select list, so mustbe and userdefined come back as booleans.
     */
    private static final String[] COLNAME = {"objectname", "attributename", "mustbe", "remarks", "sameasattribute", "sameasobject", "title", "userdefined"};
    private static final AttributeClass[] COLDEF = {AttributeClass.String, AttributeClass.String, AttributeClass.Boolean, AttributeClass.String, AttributeClass.String, AttributeClass.String, AttributeClass.String, AttributeClass.Boolean};
    private static final AttributeStorageDefinition asd = new AttributeStorageDefinition(COLNAME, COLDEF);
    /**
     * Static, so one appender is shared by every instance; setLogAppender replaces it for all of
     * them.
     */
    private static SummaryLogAppender summaryLogAppender = null;
    private static ScriptAppConsoleAppender scriptLogger = new ScriptAppConsoleAppender();

    public EAuditFix() throws Exception
    {
    }

    public static void main(String[] argv)
    {
        DatabaseConnection dc = null;
        EAuditFix check = null;

        try
        {
            check = new EAuditFix();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            System.exit(1);
        }

        try
        {
            // Arguments must be processed first, because the properties file and output directory
            // read on the next lines come from them.
            check.processArguements(argv);

            File propertiesFile = check.getPropertiesFile();
            check.generateOutputFileName();
            File outfile = new File(check.getOutdir(), check.getLogFileName());
            // The summary appender must be set before checkAndRepair and close, since both write
            // to it.
            check.setLogAppender(new SummaryLogAppender(check.getOutdir(), new PrintStream(outfile)));
            dc = DatabaseConnectionFactory.getDatabaseConnection(propertiesFile);
            check.setConnection(dc);

            check.checkAndRepair();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        finally
        {
            // close runs on success and on failure, so the work done by the repair script is
            // committed in both cases.
            check.close();
        }
        System.exit(0);
    }

    /*
     * This method allows the SummaryLogAppender to be replaced by a caller of
     * this method.
     */
    public void setLogAppender(SummaryLogAppender logger)
    {
        summaryLogAppender  = logger;
    }

    public void setScriptAppConsoleAppender(ScriptAppConsoleAppender logger)
    {
        scriptLogger = logger;
    }

    private void close()
    {
        // When no connection was set, nothing is committed or closed, but the close message is
        // still logged.
        if (dc != null)
        {
            try
            {
                dc.commit();
                dc.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        summaryLogAppender.info("scriptapp.close", "close");
    }

    String generateOutputFileName() throws Exception
    {
        // Stores the name so getLogFileName returns it; checkAndRepair calls this again and gets a
        // name from the same base name.
        logFileName = getScriptErrorFileName("EAuditFix");
        return logFileName;
    }

    public String getLogFileName()
    {
        return logFileName;
    }

    // logs the columns missing from an audit table
    private void reportMissingColumns(String baseTable, String auditTable, List<String> columns)
    {
        // The placeholders are replaced by the two table names, e.g. "Audit table A_ASSET for
        // table ASSET is missing the following columns:", followed by one tab-indented line per
        // column.
        String msg = "Audit table <audit> for table <base> is missing the following columns:";
        msg = msg.replaceAll("<audit>", auditTable);
        msg = msg.replaceAll("<base>" , baseTable);
        msg += "\n";
        for (String column : columns)
        {
            msg += "\t" + column + "\n";
        }
        // Each report goes to both the console logger and the summary log.
        scriptLogger.info("scriptapp", msg);
        summaryLogAppender.info("scriptapp", msg);
    }

    public void setConnection(Connection con) throws Exception
    {
        // Accepts a plain JDBC connection and wraps it in the framework's DatabaseConnection.
        dc = DatabaseConnectionFactory.getDatabaseConnection(con);
    }

    public void checkAndRepair() throws Exception
    {
        OutputStream logStream = null;

        String logFileName = generateOutputFileName();
        File outfile = new File(getOutdir(), logFileName);
        logStream = new FileOutputStream(outfile);
        logStream = new BufferedOutputStream(logStream);

        String msg = "Checking for columns missing from E-Audit tables.";
        scriptLogger.info("scriptapp", msg);
        summaryLogAppender.info("scriptapp", msg);

        FrameworkData fd = dc.getFrameworkData();
        // Each row is one missing column; rows come sorted by base table and then by attribute
        // number, which keeps each table's columns together for the grouping loop below.
        List<AttributeStorage> list = fd.selectAll(MISSINGCOLQUERY, asd);

        numMissing = list.size();
        // With zero rows no script is built or run, and numMissing stays 0.
        if (numMissing == 0)
        {
            String msg1 = "Found no columns missing.";
            scriptLogger.info("scriptapp", msg1);
            summaryLogAppender.info("scriptapp", msg1);
            logStream.close();
            // No columns found missing, just return with no script generated
            return;
        }

        String msg1 = "Found " + numMissing + " columns missing.";
        scriptLogger.info("scriptapp", msg1);
        summaryLogAppender.info("scriptapp", msg1);

        // create the repair script in memory
        Script script = new Script(null);

        // The first row's table opens the first group before the loop, so the loop only has to
        // notice when the table changes.
        String currentTable = list.get(0).getString("objectname");
        // Looks up the name of the audit table for this base table; the add_attributes statement
        // targets that table.
        String auditTable   = fd.selectFirstString("select eaudittbname from maxtable where tablename = '<table>' ".replaceFirst("<table>", currentTable));
        AddAttributesStatement aas = (AddAttributesStatement)script.addStatement("add_attributes");
        aas.set("object", auditTable);
        LinkedList<String> columns = new LinkedList<String>(); // used for differences rpt

        // For rows ordered ASSET, ASSET, WORKORDER, the first two add attrdefs to the ASSET group,
        // and the third reports ASSET and starts a new statement for WORKORDER's audit table.
        for (AttributeStorage as : list)
        {
            String baseTable = as.getString("objectname");
            if (!baseTable.equals(currentTable))
            {
                // table changed: add report line with differences for the finished group
                reportMissingColumns(currentTable, auditTable, columns);
                // The list is reused for each group, so it is cleared once the previous group has
                // been reported.
                columns.clear();

                // start the next one
                currentTable = baseTable;
                auditTable   = fd.selectFirstString("select eaudittbname from maxtable where tablename = '<table>' ".replaceFirst("<table>", currentTable));
                aas = (AddAttributesStatement)script.addStatement("add_attributes");
                aas.set("object", auditTable);
            }
            // Each missing column becomes one attrdef child of the current table's add_attributes
            // statement.
            StatementElement addColDef = aas.addChild("attrdef");

            String colName = as.getString("attributename");
            columns.add(colName);  // add to list for differences report
            addColDef.set("attribute", colName);
            // without a sameasobject value, the column is defined as the base table's column
            if (as.isSet("sameasobject"))
            {
                // A base column that is itself defined as the same as another column passes that
                // reference through unchanged.
                addColDef.set("sameasobject", as.getString("sameasobject"));
                addColDef.set("sameasattribute", as.getString("sameasattribute"));
            }
            else
            {
                addColDef.set("sameasobject", currentTable);
                addColDef.set("sameasattribute", colName);
            }
            addColDef.set("userdefined", as.getBoolean("userdefined"));
            addColDef.set("title", as.getString("title"));
            addColDef.set("remarks", as.getString("remarks"));
            // fixed settings
            addColDef.set("persistent", Boolean.TRUE);
            addColDef.set("canautonum", Boolean.FALSE);
            addColDef.set("haslongdesc", Boolean.FALSE);
            addColDef.set("required", Boolean.FALSE);
            // mustbe is the only flag in this group that is copied from the base column; the
            // others are fixed values.
            addColDef.set("mustbe", as.getBoolean("mustbe"));
            addColDef.set("ispositive", Boolean.FALSE);
        }

        // finally: add report line with differences
        reportMissingColumns(currentTable, auditTable, columns);

        // Runs the whole script at once, with one statement per audit table, on the connection
        // that close later commits.
        ScriptRun scriptRun = new ScriptRun();
        scriptRun.setConnection(dc);
        scriptRun.setScript(script);
        scriptRun.run();

        if (logStream != System.out)
        {
            logStream.close();
        }
    }

    /**
     * Returns how many columns the last checkAndRepair call found missing.
     */
    public int getNumMissing()
    {
        return numMissing;
    }

}
