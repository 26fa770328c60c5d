/*
 * Writes the rows of one table either as an XML insert script (.dbc) or as a comma-separated bulk
 * file (.csv). The constructor normalizes the output directory, file name and where clause, then
 * init opens a change log. execute connects, confirms the table is listed in maxtable, and reads
 * its columns, dropping the table's unique column, hasld and langcode. Rows are fetched only when
 * a where clause was given. With no where clause, or no matching rows, the output is a template
 * with one row of empty values. main parses the flags and then calls execute.
 */
package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ScriptDBConnect;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import psdi.dbmanage.SelectThread;
import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.connection.DatabaseConnectionFactory;
import psdi.dbmanage.log.DBChangeLogAppender;
import psdi.dbmanage.statement.ColumnValue;
import psdi.util.MXProperties;
import psdi.util.StringUtility;

/**
 * Generate an Insert DBC script or a bulk file for the rows of a table
 */
public class GenInsertDbc extends CommandLineApp
{
    /**
     * Filled from maximo.properties when getConnection has to open its own connection.
     */
    Properties properties = null;
    String errorTxt ="";
    String tableName = null;
    String whereClause = null;
    /**
     * True only when a non-empty where clause was given; execute uses it to decide whether to
     * fetch any rows.
     */
    boolean hasWhereClause = false;
    private Connection dbcn;
    /**
     * columnNames, attributeClasses and insertColumnType are parallel lists in the column order of
     * the reduced table definition built by getTableInfo.
     */
    ArrayList<String> columnNames;
    ArrayList<AttributeClass> attributeClasses;
    ArrayList<String> insertColumnType;
    /**
     * Row source set by getInsertRowsInfo; it stays null without a where clause, which makes both
     * generators write a template.
     */
    SelectThread tableData = null;

    /**
     * Framework wrapper around dbcn, created in execute and used to run the row query.
     */
    private DatabaseConnection dc;
    private boolean createBulk = false;
    private AttributeStorageDefinition asd = null;
    private boolean ignoreDuplicates = false;
    private static DBChangeLogAppender dbChApp = null;

    private static ScriptAppConsoleAppender scriptLogger = new ScriptAppConsoleAppender();

    static final String scriptHeader =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<!DOCTYPE script SYSTEM \"script.dtd\">\n" +
            "<script author=\"DBCInsertGenerator\" scriptname=\"<fileOutputName>\"> \n" +
            "    <description>Insert Statement for table <tableName> </description>\n" +
            "    <statements>\n" +
            "        <insert table=\"<tableName>\">\n";

    static final String scriptFooter =
        "        </insert>\n" +
            "    </statements>\n" +
            "</script>";
    static final String insertRowStart ="            <insertrow>\n";
    static final String insertRowEnd ="            </insertrow>\n";
    static final String insertContent =" \t\t        <columnvalue column=\"<columnName>\" <columnType>=\"\"/>\n";
    static final String insertContentWithValue =" \t\t        <columnvalue column=\"<columnName>\" <columnType>=\"<value>\"/>\n";

    public Connection getConnection() throws Exception
    {
        // A connection given through setConnection is kept, so the properties file is read only
        // when no connection has been set yet.
        if (dbcn == null)
        {
            String propFileName = "maximo.properties";
            // The path is relative to the working directory, giving
            // ../../applications/maximo/properties/maximo.properties.
            String propDir = ".." + File.separator + ".." + File.separator + "applications" + File.separator + "maximo" + File.separator + "properties";
            File propFile = new File(propDir, propFileName);
            if (!propFile.exists()) {
                System.out.println("Does not exist: " + propFile.getAbsolutePath());
            }

            // A missing file is only reported above; opening it here then throws
            // FileNotFoundException, which ends the run.
            FileInputStream fis = new FileInputStream(propDir + File.separator + propFileName);
            properties = MXProperties.loadProperties(fis, false);
            dbcn = ScriptDBConnect.getConnection(properties);
        }
        return dbcn;
    }

    /*
    This method can be used by other users of the library to pass
    a connection to this class.
    */
    public void setConnection(Connection dbcn)
    {
        this.dbcn = dbcn;
    }

    private void logArguments()
    {
        scriptLogger.info("scriptapp", "outputDir: " + getTargetDirectory());
        scriptLogger.info("scriptapp", "outputFile: " + getTargetFile());
        scriptLogger.info("scriptapp", "tableName: "+ tableName );
        if (whereClause != null)
            scriptLogger.info("scriptapp", "whereClause: "+ whereClause );

        scriptLogger.info("scriptapp", "createBulk: "+ createBulk );
    }

    public GenInsertDbc(String outputDir,
                        String fileName,
                        String table,
                        String whereInfo)
            throws Exception
    {
        // Defaults: an empty output directory becomes "script", and an empty file name becomes the
        // table name.
        if (outputDir == null || outputDir.length() <= 0)
            outputDir = "script";
        this.setTargetDirectory(outputDir);

        if (StringUtility.isEmpty(fileName))
            fileName = table;
        this.setTargetFile(fileName);

        tableName = table;
        if (StringUtility.isEmpty(whereInfo))
            whereClause = null;
        else
        {
            // A clause such as "status = 'ACTIVE'" becomes "where status = 'ACTIVE'"; one that
            // already starts with "where " in any case, such as "WHERE x = 1", is kept as is.
            whereClause = whereInfo.trim();
            hasWhereClause = true;
            if (!whereClause.toLowerCase().startsWith("where "))
                whereClause = "where " + whereClause;
        }

        // init runs last because it builds the log file name from the target file set above.
        init();
    }

    public GenInsertDbc(String outputDir,
                        String fileName,
                        String table,
                        String whereInfo,
                        boolean ignoreDuplicates) throws Exception
    {
        this(outputDir, fileName, table, whereInfo);
        // Set after the main constructor's init has run; only generateDbcFile reads it.
        this.ignoreDuplicates = ignoreDuplicates;
    }

    public static void main(String argv[])
    {
        String outputDir = null;
        String fileName = null;
        String table = null;
        String whereClause = null;
        boolean createBulk = false;
        boolean ignoreDuplicates = false;

        try {
            if (argv.length == 0) {
                System.out.println("Usage : -t<table name> " +
                                    "-w<where clause> " +
                                    "-f<script file name> " +
                                    "-c<input directory name> " +
                                    "-h<help>\n");
                System.exit(0);
            }
            boolean hasTableArg = false;
            boolean hasFileArg = false;

            // Interpret the command-line arguments.
            //
            for (int i=0; i < argv.length; i++) {
                System.out.println("param " + i + " is " + argv[i]);
                // Only the first two characters are the flag and the rest is its value, so
                // "-tASSET" sets the table to ASSET; an argument shorter than two characters makes
                // substring throw, which the outer catch turns into exit status 1.
                String paramName = argv[i].substring(0, 2);
                String paramValue = argv[i].substring(2);
                if ((paramValue == null) || (paramValue.length() <= 0))
                    paramValue = "";

                // Because only two characters are compared, "-help" is caught by the "-h" test.
                if (paramName.equalsIgnoreCase("-h") || paramName.equalsIgnoreCase("-help")) {
                    System.out.println("Usage : -t<table name> " +
                                        "-w<where clause> " +
                                        "-f<script file name> " +
                                        "-c<input directory name> " +
                                        "-h<help>\n");
                    System.exit(0);
                }
                else if (paramName.equalsIgnoreCase("-c")) {
                    if (paramValue.equals(""))
                        throw new Exception("-c parameter was specified but no input subdirectory was specified.");
                    outputDir = paramValue;
                }
                else if (paramName.equalsIgnoreCase("-f")) {
                    if (paramValue.equals(""))
                        throw new Exception("-f parameter was specified but no script file was specified.");
                    fileName = paramValue;
                    hasFileArg = true;
                }
                else if (paramName.equalsIgnoreCase("-t")) {
                    if (paramValue.equals(""))
                        throw new Exception("-t parameter was specified but no table name was specified.");
                    table = paramValue;
                    hasTableArg = true;
                }
                else if (paramName.equalsIgnoreCase("-w")) {
                    if (paramValue.equals(""))
                        throw new Exception("-w parameter was specified but no where clause was specified.");
                    whereClause = paramValue;
                }
                else if (paramName.equalsIgnoreCase("-b")) {
                    // -b and -i are plain switches; any text after them is ignored.
                    createBulk = true;
                }
                else if (paramName.equalsIgnoreCase("-i")) {
                    ignoreDuplicates = true;
                }
                else
                    throw new Exception("Invalid parameter: " + paramName);
            }

            // final checks
            //
            if (!hasFileArg)
                throw new Exception("-f<script file name> is a required parameter");
            if (!hasTableArg)
                throw new Exception("-t<table name> is a required parameter");



            // Initialize the generator and its log file.
            //
            GenInsertDbc rsf = new GenInsertDbc(outputDir, fileName, table, whereClause, ignoreDuplicates);
            if (createBulk)
                rsf.setCreateBulk(true);
            rsf.execute();
        } catch (Exception e) {
            // catch all exceptions, print the error message and the stacktrace
            System.out.println("Error: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Creates bulk files, instead of dbcs.
     */
    public void setCreateBulk(boolean b)
    {
        createBulk = b;
    }

    private void init() throws Exception
    {
        // open the change log file for this script run
        String logFileName = "GenInsertDbc_" + getTargetFile() + ".log";
        // The log goes to a "log" folder under the root directory, e.g. GenInsertDbc_asset.log for
        // target file asset.
        String rootDir = getRootDirectory() + File.separator + "log";
        File logFile = ScriptFileUtility.openLogFile(rootDir, logFileName);
        PrintStream printStream = new PrintStream(new FileOutputStream(logFile));
        // Stored in a static field, so a later instance replaces the appender created by an
        // earlier one.
        dbChApp = new DBChangeLogAppender(printStream);

        scriptLogger.info("scriptapp", "Log file: " +logFileName);
    }



    public String retrieveInsertDbcColumnType(AttributeClass attrClass)
    {
        // Maps the column class to the type name used in insert scripts: String gives "string",
        // Integer and Double give "number", Date, Time and DateTime give "date", Boolean gives
        // "boolean", and any other class gives "undefined".
        String colType = "undefined";
        if (attrClass == AttributeClass.String)
        {   colType = "string";   }
        else if ((attrClass == AttributeClass.Integer) ||
                (attrClass == AttributeClass.Double))
        {   colType = "number";   }
        else if ((attrClass == AttributeClass.Date) ||
                (attrClass == AttributeClass.Time)||
                (attrClass == AttributeClass.DateTime))
        {  colType = "date";   }
        else if (attrClass == AttributeClass.Boolean)
        {  colType = "boolean";   }
        return colType;
    }

    public void getTableInfo() throws Exception
    {
        scriptLogger.info("scriptapp", "fetching information about the table");
        columnNames = new ArrayList<>();
        attributeClasses = new ArrayList<>();
        insertColumnType = new ArrayList<>();

        // Get the ASD for the table
        asd = AttributeStorageDefinition.getTableASD(dbcn, tableName);

        // Get the uniquecolumn from maxtable associated with this table
        String uniqueID = SQLUtility.selectFirstString(dbcn,
                      "select uniquecolumnname from maxtable where tablename = '" + tableName.toUpperCase() + "' ");

        // Now get rid of unique column, hasld and langcode
        asd = AttributeStorageDefinition.reduce(asd, new String[] {uniqueID.toLowerCase(), "hasld", "langcode"});

        // Fill our local arrays with names and values from asd
        for (String name: asd.getNames())
            columnNames.add(name);

        // Each column's class is stored alongside the insert type name derived from it, keeping
        // the lists index-aligned with columnNames.
        for (AttributeClass ac: asd.getClasses())
        {
            attributeClasses.add(ac);
            String colType = retrieveInsertDbcColumnType(ac);
            insertColumnType.add(colType);
        }
    }

    public void getInsertRowsInfo() throws Exception
    {
        // Rebuilds the definition from the saved column lists, so the select list matches the
        // columns written to the output.
        asd = new AttributeStorageDefinition(columnNames.toArray(new String[0]),
                attributeClasses.toArray(new AttributeClass [0]));
        // The where clause is appended as given, so it must already be valid SQL for this table;
        // for example "select <columns> from ASSET where status = 'ACTIVE'".
        String query = "select " +  asd.getSelectColumns() + " from " + tableName + " " +  whereClause;
        scriptLogger.info("scriptapp", "SQL query: "+ query);

        // Rows are read one at a time through next(), which returns null once no rows remain.
        tableData = new SelectThread(dc, query, asd);
    }

    /**
     *  generate the insert DBC
     */
    public void generateDbcFile() throws Exception
    {
        // Create the Root element
        Element script = new Element("script");
        // Create the Document
        Document doc = new Document(script);

        // Attach a Doctype
        DocType dt = new DocType("script", "script.dtd");
        doc.setDocType(dt);

        // Add the content to the root element
        script.setAttribute("author", "GenInsertDbc app");
        script.setAttribute("scriptname", "Inserts into " + tableName);

        Element e = new Element("description");
        e.addContent("GenInsertDbc created this script at " + new Date());
        script.addContent(e);


        Element statements = new Element("statements");
        script.addContent(statements);

        Element insertStatement = new Element("insert");
        statements.addContent(insertStatement);
        insertStatement.setAttribute("table", tableName);
        // When duplicates are to be ignored, the insert statement is marked with
        // ignore_duplicates="true"; otherwise the attribute is left out.
        if (ignoreDuplicates)
            insertStatement.setAttribute("ignore_duplicates", "true");


        AttributeStorage as = null;
        if (tableData != null)
        {
            as = tableData.next();
        }

        // Covers both no where clause and a query that matched nothing.
        if (as == null)
        {
            // no rows, create a template
            Element insertRow = new Element("insertrow");
            insertStatement.addContent(insertRow);
            for (int x = 0; x < columnNames.size(); x++)
            {
                // Writes an empty value for each column index of the reduced definition, giving a
                // single fill-in row.
                ColumnValue.add(insertRow, asd, "", x);
            }
        }
        else
        {
            // At least one row is known to exist here, so the do-while writes it before fetching
            // the next.
            do
            {
                Element insertRow = new Element("insertrow");
                insertStatement.addContent(insertRow);
                ColumnValue.addAll(insertRow, asd, as);
                as = tableData.next();
            } while (as != null);
        }

        // Output xml
        XMLOutputter xmlOutput = new XMLOutputter();
        xmlOutput.setFormat(Format.getPrettyFormat());

        // The XML goes to a .dbc file under the root directory; see createOutputFileStream for the
        // path.
        PrintStream fw = createOutputFileStream(".dbc");

        xmlOutput.output(doc, fw);
        fw.close();
    }

    private PrintStream createOutputFileStream(String extension)
            throws Exception
    {
        // Assemble the full path for the script output file.
        //
        String outputFileName = this.getTargetFile();
        String filename;
        // The extension is added only when it is missing: "asset" becomes "asset.dbc", while
        // "asset.dbc" is kept.
        if (outputFileName.endsWith(extension))
            filename = outputFileName;
        else
            filename = outputFileName + extension;

        File rootDir = new File(this.getRootDirectory());
        System.out.println("root: " + rootDir);
        File scriptFilePath = new File(rootDir, "en");
        scriptFilePath = new File(scriptFilePath, this.getTargetDirectory());
        scriptFilePath = new File(scriptFilePath, filename);
        System.out.println("output file: " + scriptFilePath);
        scriptLogger.info("scriptapp", "Full path for output file: " + scriptFilePath);

        // Creates or truncates the file; the folders must already exist, or FileNotFoundException
        // is thrown.
        return new PrintStream(scriptFilePath);
    }

    //check if table exists
    public boolean validateTableName() throws Exception
    {
        // The name is uppercased before it is compared with maxtable.tablename, so the -t value
        // may be in any case.
        String sql = "select 1 from maxtable where tablename = '" + tableName.toUpperCase() + "' " ;
        trace("validate table sql: " + sql);
        return SQLUtility.exists(dbcn, sql);
    }


    /**
     * Create the Maximo DBC script or bulk file.
     */
    public void execute() throws Exception
    {
        logArguments();
        // The connection is opened before validation because validateTableName and getTableInfo
        // query through dbcn, and the row query runs through dc.
        dbcn = getConnection();
        dc = DatabaseConnectionFactory.getDatabaseConnection(dbcn);

        // Validate the table name
        boolean tableExists = validateTableName();
        if (!tableExists)
        {
            scriptLogger.error("scriptapp", "table " + tableName + " does not exist");
            // An unknown table ends the process with exit status 0 after logging the error.
            System.exit(0);
        }

        getTableInfo();

        // Without a where clause no rows are fetched, so the output is only a template.
        if (hasWhereClause)
            getInsertRowsInfo();

        if (createBulk)
        {
            generateBulkFile();
        }
        else
        {
            generateDbcFile();
        }
    }

    private void generateBulkFile() throws Exception
    {
        scriptLogger.info("scriptapp", "Generating a bulk file for table " + tableName + ".");
        PrintStream ps = createOutputFileStream(".csv");

        // The header is the table name, a "-" line, a description, the where clause and a blank
        // line, followed by the comma-separated column names.
        ps.println(tableName);
        ps.println("-");
        ps.println("Bulk load file created by GenInsertDBC tool.");
        ps.println("whereclause: " + whereClause);
        ps.println();

        String colLine = StringUtility.createCommaString(columnNames);
        ps.println(colLine);

        AttributeStorage as = null;
        if (tableData != null)
        {
            as = tableData.next();
        }

        if (as == null)
        {
            as = new AttributeStorage(asd);
            String line = ColumnValue.createCSV(asd, as);
            ps.println(line);
            scriptLogger.info("scriptapp", "no rows to insert, generating template file");
        }
        else
        {
            LongTimeReporter lr = new LongTimeReporter();
            do
            {
                String line = ColumnValue.createCSV(asd, as);
                ps.println(line);
                // Progress is logged only when the reporter's increment returns true, not on every
                // line.
                if (lr.increment())
                {
                    scriptLogger.info("scriptapp", String.format("Written %,d lines.", lr.getCount()));
                }
                as = tableData.next();
            } while (as != null);
        }
        ps.close();
        scriptLogger.info("scriptapp", "Bulk file written.");
    }


    /**
     * set this field to true to write trace output while debugging.
     */
    private boolean enableTrace = false;
    private void trace(String traceData)
    {
        // Output appears only when enableTrace is true and the text is not null.
        if (traceData != null && enableTrace)
            scriptLogger.info("scriptapp", traceData);
    }

}
