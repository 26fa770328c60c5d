/*
 * Empties a database of its application schema from the command line: main parses flags into a
 * map, action opens a timestamped log under the root directory's log folder, getConnection loads
 * the properties file and asks for confirmation, and cleandb then drops the catalog-listed views,
 * tables, sequences, temporary tables and, on DB2, variables and triggers. The instance fields
 * carry state between these steps: the connection and server type set by getConnection, and the
 * name-case flag set at the start of cleandb, are read by every drop helper. The run fails if the
 * TENANTREG table survives, and main turns any failure into exit code 1.
 */
package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.LogSQL;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ScriptDBConnect;
import com.ibm.tivoli.maximo.dbmanage.ServerType;
import com.ibm.tivoli.maximo.dbmanage.log.ScriptApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import psdi.configure.Util;
import psdi.dbmanage.log.DBChangeLogAppender;
import psdi.util.MXException;
import psdi.util.MXProperties;
import psdi.util.MXSystemException;

public class CleanDatabase implements ScriptApp {

	private Properties properties = null;
	private ServerType serverType;
	private String errorTxt = "";

	private Util util = null;
	private Connection con = null;

	/**
	 * Tri-state cache for isTextSearchEnabled: null means the catalog has not been queried yet.
	 */
	private Boolean textSearchEnabled  = null;
	/**
	 * Cleared by the -z flag, which keeps the tables with temporary-name prefixes.
	 */
	private boolean removeTempTables = true;
	/**
	 * Set only on SQL Server, in cleandb, and read by dropViews and dropTables to choose the case
	 * of the names they drop.
	 */
	private boolean lowerCasedNames = false;
	
	private static DBChangeLogAppender dbChApp = null;
	private static ScriptAppConsoleAppender scriptLogger = new ScriptAppConsoleAppender();
	
    private LogSQL logSQL;

	private void action(HashMap<String, String> params) throws Exception {
		String newMSFileName = null;
		PrintStream out = null;

		newMSFileName = getScriptErrorFileName();

		String rootDir = getRootDirectory() + File.separator + "log";

		File logFile = ScriptFileUtility.openLogFile(rootDir, newMSFileName);
		out = new PrintStream(logFile);

    	// The appender and the SQL logger share the one stream, so the messages and the statements
    	// they log land in the same file.
    	dbChApp = new DBChangeLogAppender(out);
    	// set the new Error appender with the new out.
    	logSQL = new LogSQL(out);
    	
		if (newMSFileName != null) {
			scriptLogger.info("scriptapp", "Log file: " + newMSFileName);
		}
		
		dbChApp.info("scriptapp", "Log file: " + newMSFileName);

		try {
			// getConnection also stores this connection in the field con, which is what cleandb
			// and every drop helper use.
			Connection con = getConnection(params);
			
			if (con == null) {
				dbChApp.error("scriptapp", "Error getting connection from the database.");
				return;
			}

			removeTempTables = !params.containsKey("-z");
								
			util = new Util(con, null, null);
            
            // check if the mxserver is up
            if(util.mxServerIsUp(null))
            {
                dbChApp.error("scriptapp", "MXServer is running.  It must be down to run CleanDatabase.");
                // The process exits here with code 1 before anything is dropped.
                System.exit(1);
            }
            
			cleandb();
			scriptLogger.info("scriptapp", "Cleandatabase complete: Successful");
			dbChApp.info("scriptapp", "Cleandatabase complete: Successful");
            
        }
		catch (Exception e) {

			// Only the message text is carried into the rethrown exception; the full exception
			// goes to the log on the next line.
			errorTxt = "CLEANDATABASE COMPLETED WITH ERROR. CHECK ERRORS IN  LOG FILE -" + newMSFileName + "\r\n" + e.getMessage();
			dbChApp.error("scriptapp", errorTxt);
			dbChApp.error("scriptapp", e);
			throw new Exception(errorTxt);

		}
		finally {
			dbChApp.info("scriptapp.close", "close");
		}
	}
	
	private Connection getConnection(HashMap<String, String> params) throws Exception {
			
		String propFileName = "maximo.properties";
		String propDir = ".."+File.separator+".."+File.separator+".." +File.separator+
			 "applications"+File.separator+"maximo"+File.separator+"properties";
		
		// When both -k and -K are given, -K wins. A flag with no value moves the default two
		// directory levels up instead of three; for example "-k/etc/props" reads the properties
		// file from /etc/props.
		if (params.containsKey("-k") || params.containsKey("-K")) {
			String temp = params.get("-k");
			if(params.containsKey("-K")){
				temp = params.get("-K");
			}

			if (temp == null || temp.equals("")) {
				propDir = ".."+File.separator+".."+File.separator +
					"applications"+File.separator+"maximo"+File.separator+"properties";
			}
			else {
				propDir = temp;
			}
		}
		
		FileInputStream fis = new FileInputStream(propDir + File.separator + propFileName);
		
		properties = MXProperties.loadProperties(fis, false);

		System.out.println("Connecting to: " + properties.getProperty("mxe.db.url"));

		// Without -y or -Y the user must type Y or N; anything else exits. End of input (a null
		// response) exits as if declined.
		if (!(params.containsKey("-y") || params.containsKey("-Y"))) {
			System.out.println("Are you sure you want to clean the database(Y/N)?");
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			String response = br.readLine();
			if (response == null) {
				System.exit(1);
			} else {
				if (response.equalsIgnoreCase("N")) {
					System.exit(1);
				} else if (!response.equalsIgnoreCase("Y")) {
					System.out.println("Not a valid value");
					System.exit(1);					
				}
			}
		}

	
		// The connection is only opened after the confirmation, so declining never touches the
		// database.
		Connection conDB = ScriptDBConnect.getMaximoConnection( properties, logSQL);
        con = conDB;
        
        // The server type found here picks the catalog queries and the steps that cleandb runs.
        serverType = ServerType.findServerType (conDB);
		
		return conDB;		
	}

	/**
	 * Drops the Maximo views, tables, sequences and related objects.
	 * @throws Exception
	 */
	private void cleandb() throws Exception {
		
		// The catalog row is matched case-insensitively; names count as lower case when no row is
		// found or the stored name is exactly "maxtable", so "MAXTABLE" keeps upper case.
		if(serverType.equals(ServerType.SQLServer)) {
			String tableName = SQLUtility.selectFirstString(con, 
				"select name from sys.tables where upper(name) = 'MAXTABLE' ");
			
			lowerCasedNames = tableName == null || tableName.equals("maxtable");	
		}
		// Views go before tables because each view depends on the tables it reads.
		dropViews();
		dropTables();
		if(!serverType.equals(ServerType.SQLServer)) {
			dropSequences();
			if(serverType.equals(ServerType.DB2) && isTextSearchEnabled()) {
				clearTextSearchIndexes();	
			}
		}
		if(removeTempTables) {
			dropTempTables();
		}
		dropVariablesMT();
		// This commit lands before dropTriggers, which commits on its own, and before the final
		// check reads the catalog.
		con.commit();
		
		dropTriggers();
		//check
		checkCleaniness();
		con.commit();		
	}
	
	/**
	 * Throws an exception if the cleandb did a bad job
	 * @throws Exception
	 */
	private void checkCleaniness()throws Exception{
		boolean tenantRegExists = true;
		try{
			// A failing select is taken to mean the table is gone; a successful one means it
			// survived and the run must fail.
			SQLUtility.selectFirstInteger(con, "select 1 from tenantreg");
			tenantRegExists = true;
		}catch(Exception e){
			tenantRegExists = false;
		}		
		
		if(tenantRegExists) {
			throw new Exception("Unable to clean database. TenantReg table still exists.");
		}
	}
		
	private void dropTriggers()throws SQLException{
		// Only DB2 triggers under the fixed schema are removed; other servers skip this step.
		if(serverType != ServerType.DB2) {
			return;
		}
		List<String> triggers = SQLUtility.listAllStrings (
			con, "select name from sysibm.SYSTRIGGERS where schema = 'MAXIMO' ");
		if(triggers.isEmpty()) {
			return;
		}
		Statement s = con.createStatement();
		for(String trigName : triggers) {
			String sql = "drop trigger "+trigName;
			s.addBatch(sql);
		}
		try{
			// Failures of the batch are swallowed, so a trigger that cannot be dropped does not
			// stop the run; the commit below still runs.
			s.executeBatch(); //dont care
		}catch(Exception e) {
			
		}
		s.close();
		con.commit();
	}
	
	private void dropVariablesMT()throws SQLException{
		// Only DB2 gets these two global variables dropped; the step does nothing on other
		// servers.
		if(serverType == ServerType.DB2){
			SQLUtility.doSql (con, "drop variable GV_TENANTID", true);
			SQLUtility.doSql (con, "drop variable GV_MTPRCUSR", true);
		}
	}
	
	private void dropTempTables() throws SQLException {
		String query = null;
		
        if(serverType.equals(ServerType.SQLServer))
        {
            // Selects tables whose names start with xx, zx or z0 to z9.
            query = "select name from dbo.sysobjects where uid = user_id('dbo') "+
            	"and substring(lower(name),1,2) in ('xx', 'zx', 'z0', 'z1', 'z2', 'z3', 'z4', 'z5', 'z6', 'z7', 'z8', 'z9') ";
        }
		else if(serverType.equals(ServerType.DB2)){
			query = "select tabname from syscat.tables where tabschema = current schema "+
				"and substr(lower(tabname),1,2) in ('xx', 'zx', 'z0', 'z1', 'z2', 'z3', 'z4', 'z5', 'z6', 'z7', 'z8', 'z9') ";
		}
		else {
			// This branch serves every server type that is neither SQL Server nor DB2.
			query = "select TABLE_NAME from USER_TABLES "+
				"where substr(lower(TABLE_NAME),1,2) "+
				"in ('xx', 'zx', 'z0', 'z1', 'z2', 'z3', 'z4', 'z5', 'z6', 'z7', 'z8', 'z9')  ";
		}
		
		// Names starting with xx, zx or z followed by a digit are treated as temporary; for
		// example "z3work" matches, while "zz1" does not.
		List<String> tempTables = SQLUtility.listAllStrings (con, query);
		
		for(String table : tempTables) {
			SQLUtility.doSql (con, "drop table " + table, true);
		}
	}
	
	private void dropExtendedViews(
		String tbname)throws SQLException{
	
		// The SQL Server branch returns before running its query.
		String query = null;
		if(serverType.equals(ServerType.SQLServer)){
			query = "select name from dbo.sysobjects where uid = user_id('dbo') and type = 'V' "+
					"and name like '"+tbname+"EXT_%' ";
			return;
		}
		else if(serverType.equals(ServerType.DB2)){
			// In LIKE the underscore matches any single character, so with tbname "ASSET" the
			// pattern matches "ASSETEXT1" as well as "ASSETEXT_1".
			query = "select viewname from syscat.views where viewschema = current schema "+
				"and viewname like '"+tbname.toUpperCase()+"EXT_%' ";
			List<String> tempViews = SQLUtility.listAllStrings (con, query);
			for(String view : tempViews ) {
				SQLUtility.doSql(con, "drop view " + view, true);
			}
			// Only the DB2 branch commits after dropping these views.
			con.commit();
			return;
		}
		else {
			query = "select VIEW_NAME from USER_VIEWS where VIEW_NAME like '"+tbname+"EXT_%'  ";
			for(String view : SQLUtility.listAllStrings (con, query)) {
				SQLUtility.doSql(con, "drop view " + view, true);
			}
		}	
	}

    private void clearTextSearchIndexes() throws Exception {
        // Disable runs first with the FORCE option and enable second, which resets the text search
        // setup; the reverse order would leave it disabled.
        doDB2TextSearchCall("call SYSPROC.SYSTS_DISABLE('FORCE', 'en_US', ?)");
        doDB2TextSearchCall("call SYSPROC.SYSTS_ENABLE('en_US', ?)");
    }
	
    private void dropSequences() throws Exception {
    	// Without the sequence catalog table there is nothing to read sequence names from, so the
    	// step is skipped.
    	if(!hasTable("MAXSEQUENCE")) {
    		return;
    	}
		List<String> sequences = SQLUtility.listAllStrings (con, "select sequencename from maxsequence");
		for(String seq: sequences) {
			SQLUtility.doSql(con, "drop sequence "+seq.toLowerCase(), true);	
		}
        // The shared sequence and the catalog table itself go after the listed sequences, since
        // the list is read from that table.
        SQLUtility.doSql(con, "drop sequence maxseq", true);
        SQLUtility.doSql(con, "drop table maxsequence", true);
        con.commit();
    }
    
	/**
	 * @return true if maxview table was found
	 */
	private boolean dropViews() throws Exception{
		if(!hasTable("MAXVIEW")) {
    		return false;
    	}
		
		List<String> views = SQLUtility.listAllStrings (con, "select viewname from maxview");
        for(String viewName : views )
        {
        	// The extended views of each view are dropped after the view itself, using the name as
        	// stored in the catalog.
        	SQLUtility.doSql(con, "drop view " + (lowerCasedNames ? viewName.toLowerCase() : viewName), true);
        	dropExtendedViews(viewName);
        }
        return true;
    }
	
	/**
	 * @return true if the named table exists
	 */
	private boolean hasTable(
		String tbname)throws SQLException{
		
		// Each branch compares lower-cased names, so the caller's case does not matter; for
		// example "MAXVIEW" matches a stored "maxview".
		if(serverType.equals(ServerType.SQLServer)){
			return SQLUtility.exists(con, 
				"select 1 from dbo.sysobjects where uid = user_id('dbo') and lower(name) = '"+
				tbname.toLowerCase()+"' " 
			);
		}
		else if(serverType.equals(ServerType.DB2)){
			return SQLUtility.exists(con, 
				"select 1 from syscat.tables where tabschema = current schema "+
				"and lower(tabname) = '"+tbname.toLowerCase()+"' "
			);
		}
		else if(serverType.equals(ServerType.Oracle)) {
			return SQLUtility.exists(con, 
				"select 1 from USER_TABLES "+
				"where lower(TABLE_NAME) = '"+tbname.toLowerCase()+"' "	
			);
		}
		else {
			// dropViews is the first caller in cleandb, so an unsupported server type stops the
			// run there before anything is dropped.
			throw new RuntimeException("Database Platform not supported");
		}
	}
    
    private void dropTables()throws Exception{
    	if(!hasTable("MAXTABLE")) {
    		return;
    	}
		boolean hasTenantReg = true;
        List<String> tables = SQLUtility.listAllStrings (
			con, "select tablename from maxtable where tablename not in ('MAXTABLE','MAXVIEW','MAXSEQUENCE')");

        // The TreeSet sorts the names and drops duplicates, so tables go in alphabetical order and
        // each name is dropped once.
        TreeSet<String> tbSet = new TreeSet<String>(tables);
		// remove returns true only if TENANTREG was listed, which lets it be held back and dropped
		// after every other table.
		hasTenantReg = tbSet.remove("TENANTREG");
		
        for(String tbName : tbSet) {
        	if(lowerCasedNames) {
        		tbName = tbName.toLowerCase();	
        	}
        	// The views extending the table go first, as they keep the table from being dropped.
        	dropExtendedViews(tbName);
        	SQLUtility.doSql (con,"drop table " + tbName, true);
        	con.commit();
        }

        // SQL Server never runs dropSequences, so its sequence catalog table is dropped here
        // instead.
        if(serverType.equals(ServerType.SQLServer)) {
			SQLUtility.doSql(con, lowerCasedNames ? 
				"drop table maxsequence" : "DROP TABLE MAXSEQUENCE", true);
        }
        SQLUtility.doSql(con, lowerCasedNames ? 
			"drop table maxview" : "DROP TABLE MAXVIEW", true);
		SQLUtility.doSql(con, lowerCasedNames ? 
			"drop table maxtable" : "DROP TABLE MAXTABLE", true);
        
        // The catalog tables are dropped first and their extended views afterwards; this DB2 and
        // Oracle cleanup runs whether or not the tables existed.
        dropExtendedViews("MAXVIEW");
        dropExtendedViews("MAXTABLE");
        
        if(hasTenantReg) {
			SQLUtility.doSql(con, lowerCasedNames ? 
				"drop table tenantreg" : "DROP TABLE TENANTREG", true);
        }
        dropExtendedViews("TENANTREG");
    }
    

	private static String getScriptErrorFileName() throws Exception {
		GregorianCalendar cal = new GregorianCalendar();
		// Each field is padded to two digits, so month 3 becomes "03" while 11 stays "11", giving
		// a fixed-width name that sorts by time.
		return "Cleandb" + cal.get(Calendar.YEAR)
				+ (((cal.get(Calendar.MONTH) + 1) < 10) ? "0" + (cal.get(Calendar.MONTH) + 1) : "" + (cal.get(Calendar.MONTH) + 1))
				+ ((cal.get(Calendar.DATE) < 10) ? "0" + cal.get(Calendar.DATE) : "" + cal.get(Calendar.DATE))
				+ ((cal.get(Calendar.HOUR_OF_DAY) < 10) ? "0" + cal.get(Calendar.HOUR_OF_DAY) : "" + cal.get(Calendar.HOUR_OF_DAY))
				+ ((cal.get(Calendar.MINUTE) < 10) ? "0" + cal.get(Calendar.MINUTE) : "" + cal.get(Calendar.MINUTE))
				+ ((cal.get(Calendar.SECOND) < 10) ? "0" + cal.get(Calendar.SECOND) : "" + cal.get(Calendar.SECOND)) + ".log";
	}
	
	private String getRootDirectory() throws Exception {
		String rootDirName = null;

		try {
			URL u = this.getClass().getResource("/");
			if (u != null) {
				String s = u.getFile();
				// Plus signs are escaped first because URLDecoder would turn a literal "+" into a
				// space.
				s = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
				if (s != null && s.length() > 1) {
					// The first character is cut off; for a path like "/C:/app/classes/" this
					// leaves "C:/app/classes/".
					rootDirName = s.substring(1);
				}
			}

			if (rootDirName == null) {
				rootDirName = System.getProperty("user.dir");
			}

		} catch (Exception e) {
			throw e;
		}

		// Only paths containing "/" are normalised: a leading separator is ensured unless the path
		// starts with a drive letter, and a trailing one removed.
		if (rootDirName.indexOf("/") > -1) { // this is a URL-style path
			// Worked case: "opt/app/" has no colon at index 1, so it becomes "/opt/app/" and then
			// "/opt/app"; "C:/app/classes/" keeps its drive letter and becomes "C:/app/classes".
			if (!rootDirName.startsWith("/") && rootDirName.indexOf(":") != 1)
				rootDirName = "/" + rootDirName;
			if (rootDirName.endsWith("/"))
				rootDirName = rootDirName.substring(0, rootDirName.length() - 1);
		}
		return rootDirName;
	}
	
    private void doDB2TextSearchCall(String sql)  throws MXException
    {
        if( sql == null || sql.equals("") ) 
            return;
        CallableStatement c = null;
        String arg = null;
        try {
            c = con.prepareCall(sql);   // get the statement
            // Index 1 is both bound and registered as output, so the procedure's single argument
            // is used as an in-out parameter.
            c.setString(1, arg);        // bind the input argument
            c.registerOutParameter(1, Types.VARCHAR);   // get the result
            c.execute();
        } catch (SQLException e) { 
            // bypass these text search return codes
            String msg = e.getMessage();
            // Only these three return codes are ignored; any other SQL error is rethrown with the
            // vendor error code as its text.
            if (msg.indexOf("CIE00001") >= 0 ||
                msg.indexOf("CIE00322") >= 0 ||
                msg.indexOf("CIE00323") >= 0)
            {
                //do nothing
            } else {
                throw new MXSystemException("sql", Integer.toString(e.getErrorCode()), e);
            }
        } finally {
            // A failure to close the statement is also wrapped and thrown from the finally block.
            if (c != null) try { c.close(); } catch (SQLException e) { throw new MXSystemException("sql", Integer.toString(e.getErrorCode()), e); }
        }
    } // doDB2TextSearchCall

	public static void main(String[] argv) {
		CleanDatabase cdb = null;
		HashMap<String, String> params = new HashMap<String, String>();
	
		try {
			cdb = new CleanDatabase();
			for (int i = 0; i < argv.length; i++) {
				// Each argument is split into a two-character flag and its attached value, so
				// "-k/etc/props" gives flag "-k" and value "/etc/props"; an argument shorter than
				// two characters throws, which the catch below turns into exit code 1.
				String paramName = argv[i].substring(0,2);
				String paramValue = argv[i].substring(2);
	
				if (paramValue == null || paramValue.length() <= 0) {
					paramValue = "";
				}
	    
	    		if (paramName.equalsIgnoreCase("-h") || paramName.equalsIgnoreCase("-help")) {
					System.out.println("Usage : -y -k(properties directory)\n");
					System.out.println("Also see javadocs.");
					System.exit(0);
	    
	    		} else {
					// A repeated flag keeps only its last value.
					params.put(paramName, paramValue);
	    		}
			}
			
			cdb.action(params);
		} catch (Exception e) {
			// Any failure, including one rethrown by action, ends the process with code 1; success
			// falls through to exit code 0.
			System.exit(1);
		}
		System.exit(0);
	}

    private boolean isTextSearchEnabled() throws Exception
    {
        if (textSearchEnabled == null)
        {
        	// The query runs at most once per instance; later calls reuse the cached answer.
        	textSearchEnabled =  SQLUtility.exists
                (
                    con,
                    "select 1 from syscat.views where viewschema = \'SYSIBMTS\' and viewname = \'TSINDEXES\'"
                );
        }
        return textSearchEnabled.booleanValue();
    }
}
