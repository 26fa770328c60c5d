package psdi.dbmanage;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.ServerType;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import org.jdom.Element;

import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.connection.DatabaseConnectionFactory;
import psdi.dbmanage.log.SummaryLogAppender;
import psdi.dbmanage.statement.Script;
import psdi.dbmanage.taglog.TaggedLogger;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class ScriptRun {
	
	private String outputDirectory = null;
	private Script script = null;
	private DatabaseConnection connection = null;
	private SummaryLogAppender summaryLogAppender = null;	//logs info about failures. can be null!
	private boolean developmentMode;
	private boolean install = false;
	private boolean runThrough = false;

	public ScriptRun() {
	}

	/**
	 * The first script file given fixes the default output directory to its parent; a later file
	 * or an explicit setOutputDirectory call before it takes precedence only if set first.
	 */
	public void giveScriptFile(File scriptFile) throws MXException {
		if(!scriptFile.exists()) {
			throw new MXExceptionWithDefault("scriptrun", "ScriptFileNotFound", "Cannot find script file {0}.", new Object[]{scriptFile.getPath()});
		}
		String fileDir = scriptFile.getParent();
		if(fileDir == null) {
			// A bare file name has no parent, so the current directory is represented by an empty
			// string.
			fileDir = ""; 
		}
		if(outputDirectory==null) {
			outputDirectory = fileDir;
		}
		script = Script.loadScriptFile(scriptFile);
		script.setScriptRun(this);
	}

	public void giveScriptFile(String filepath) throws Exception{
		giveScriptFile(new File(filepath));
	}
	
	public void setLogger(TaggedLogger logger) {
	}

	public void setLogAppender(SummaryLogAppender logger) {
		this.summaryLogAppender = logger;
	}
	
	public DatabaseConnection getConnection() {
		return connection;
	}

	public void setConnection(DatabaseConnection connection) {
		this.connection = connection;
	}

	/**
	 * Sets the connection from a generic java.sql.Connection object.
	 * @throws Exception 
	 */
	public void setConnection(Connection connection) throws Exception {
		if(connection == null) {
			this.connection = null;
		}
		else if(connection instanceof DatabaseConnection){
			this.connection = (DatabaseConnection) connection;
		}
		else {
			this.connection = DatabaseConnectionFactory.getDatabaseConnection(connection);
		}
	}

	public Script getScript() {
		return script;
	}

	public void setScript(Script script) {
		this.script = script;
		script.setScriptRun(this);
	}
	

// -------------------------- METHODS --------------------------

	public void run() throws Exception {
		run(null, null);
	}

	/**
	 * This method actually executes the script.
	 * @param lastGoodStatement
	 * @param lastGoodFfLine   	used to re-run scripts after an error
	 * @throws Exception
	 */
	public void run(Integer lastGoodStatement, Integer lastGoodFfLine) throws Exception 
	{
		// connection is dereferenced here, before the null check inside the try, so a run with no
		// connection fails with a NullPointerException rather than the NoConnection message.
		connection.syncMaxAttrSeq();
				// this will refresh the sequence tracker in the 
		        // DatabaseConnection from the database
		        
		connection.setScript(getScript());    // so the connection knows what script is running
		
		try {
			if(script == null) {
				throw new MXSystemException("dbchange", "NoScript");
			}
			if(connection == null) {
				throw new MXSystemException("dbchange", "NoConnection");
			}
			
			// check for demo only
			String test=script.getString("for_demo_only");
			// getBoolean is only consulted when the attribute is present, so a script without
			// for_demo_only always runs regardless of the database.
			if (test!=null){ // escape if null
				boolean demoScript=script.getBoolean("for_demo_only");
				if (demoScript){
					Boolean isDemo=connection.getFrameworkData().selectFirstBoolean("Select varvalue From maxvars Where varname = 'ISDEMO'"); 
					// A missing ISDEMO row counts as not a demo database, so demo-only scripts are
					// skipped unless the variable is explicitly true.
					if (isDemo==null || isDemo==false){ //not MaxDemo, not a demo script
						if (summaryLogAppender != null) {
							summaryLogAppender.info("script.run", new MXExceptionWithDefault("scriptrun", "MaxDemoOnly", "Script is for MaxDemo only; database is not MaxDemo"));
						}
						return;
					}
				}
			}
		    // check for install only
			//  ... only run the scripts that have the for_install_only attribute set to true if isInstall is true. 
			if( script.getString("for_install_only") != null && script.getBoolean("for_install_only")){
		    	if (isInstall() == false ){
					if (summaryLogAppender != null) {
						summaryLogAppender.info("script.run", new MXExceptionWithDefault("scriptrun", "InstallOnly", "This script has data or changes for installation only. You are not running in install mode."));
					}
		    		// Returning here is a skip, not a failure: nothing is thrown and only an info
		    		// line is logged.
		    		return; // escape init going
		    	}
			}

			// do the check elements if any
			List<Element> checklist = script.getElement().getChildren("check");
			if (doChecks(checklist) == false) {
				return;
			}
			
			// if script context = tenants and tenantcode is set then set context to the tenant code
			String context = script.getString("context");
			// Example: context "tenants" with tenantcode "T1" runs the script in context "T1";
			// without tenantcode it stays "tenants".
			if ("tenants".equals(context) && script.isSet("tenantcode")) {
				context = script.getString("tenantcode");
			}
			
			connection.setContext(context);
			if (summaryLogAppender != null) {
				script.setLogAppender(summaryLogAppender);
			}
			script.run(lastGoodStatement, lastGoodFfLine);
		}
		catch(Exception e) {
			// Reports the last statement and flat-file line that succeeded so the caller can pass
			// them back to run(Integer, Integer) and resume after the failure point.
			Object[] param = new Object[]{script.getLastGoodStatement(), script.getLastGoodFfLine()};
			MXSystemException e1 = new MXSystemException("dbchange", "ScriptFailure", param, e);

			if (summaryLogAppender != null) {
				summaryLogAppender.error("script.run", e1);
			}

			throw e1;
		}
		finally {
			// Always clears the context, even after an early return for a demo, install or check
			// skip, so the next script on this connection does not inherit it.
			connection.setContext(null);
		}
	}

	/**
	 * Returns false when the script should be skipped. Only the first check_query that matches
	 * anywhere decides; later checks and queries are not evaluated.
	 */
	private boolean doChecks(List<Element> checklist) throws Exception {
		// returns false if script should not be run
		// check the query elements, if one evaluates true, log the MXException and return skip value
		if (checklist == null || checklist.isEmpty()) {
			return true;
		}
		FrameworkData fd = connection.getFrameworkData();
		boolean checkLogging = false;
		for (Element check:checklist){
			List<Element> queryList = check.getChildren("check_query");
			for (Element checkQuery: queryList){
				String query = checkQuery.getAttributeValue("query");
				checkLogging = fd.exists(query);
				if (checkLogging == true) {
					String tagName = check.getAttributeValue("tag");
					String group = check.getAttributeValue("group");
					String key = check.getAttributeValue("key");
					String defaultMsg = check.getAttributeValue("default");
					// A WARNMODIFICATION tag is logged as an error, any other tag as info; tag
					// must be present or this throws.
					if (tagName.equals("WARNMODIFICATION")) {
						if (summaryLogAppender != null) {
							summaryLogAppender.error("script.run", new MXExceptionWithDefault(group, key, defaultMsg));
						}
					}
					else {
						if (summaryLogAppender != null) {
							summaryLogAppender.info("script.run", new MXExceptionWithDefault(group, key, defaultMsg));
						}
					}
					// Skips the script unless skip_script is exactly "false"; a missing
					// skip_script attribute throws instead of defaulting.
					return (check.getAttributeValue("skip_script").equals("false")); //only skip if we set skip to true
				}
			}
		}
		return true;
	}


	public ServerType getServerType() { 
		if(connection == null) {
			return null;
		}
		return connection.getServerType();
	}

	public void close() throws Exception {
		if(connection != null) {
			connection.close();
		}
	}

	public void setDevelopmentMode(boolean b) {
		developmentMode = b;
	}

	public boolean isDevelopmentMode() {
		return developmentMode;
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}

	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}
	
	public void setInstall(boolean b) {
		this.install = b;
	}
	
	public boolean isInstall() {
		return this.install;
	}

	/**
	 * Runs plain SQL statements as a one-off script; with zero statements nothing is executed and
	 * no connection is wrapped.
	 */
	public static void executeSql(Connection con, String ... statements) throws Exception {
		if(statements.length == 0) {
			//nothing to do. 
			return;
		}
		ScriptRun run = new ScriptRun();
		run.setConnection(con);
		Script script = Script.createFromSQLScript(null, createSqlScript(statements));
		run.setScript(script);
		run.setDevelopmentMode(false);
		run.run();
	}
	
	/**
	 *  Creates a set of sql statements into a script.
	 */
	private static String createSqlScript(String... sql) {
		StringBuffer sb = new StringBuffer();
		for (String statement: sql) {
			// Example: ("a", "b") becomes "a ;\nb ;\n", one terminated statement per line.
			sb.append(statement).append(" ;").append('\n');
		}
		return sb.toString();
	}
	
	public boolean isRunThrough() {
		return runThrough;
	}
	
	public void setRunThrough(boolean runThrough) {
		this.runThrough = runThrough;
	}
}
