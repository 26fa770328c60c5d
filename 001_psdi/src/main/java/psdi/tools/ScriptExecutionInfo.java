/*
 * Finds a named upgrade script and runs it against a database connection. One of the two factory
 * methods locates the script, preferring a loadable class named from the product directory and
 * falling back to files under the "en" tree. Those files are chosen by extension, with a
 * database-specific variant picked from the connection's product name. The factory records the
 * script type and opens either an input stream or a file location for it. executeScript then sends
 * control to a runner for that type, sharing the connection, the log appender, and the install and
 * last-good flags set beforehand. SQL and DBC runs can resume from a position saved in maxvars
 * after an earlier failure.
 */
package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.log.ScriptApp;
import com.ibm.tivoli.maximo.util.buildscript.BLT;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.HashMap;

import psdi.configure.TextSearch;
import psdi.configure.Util;
import psdi.dbmanage.FrameworkData;
import psdi.dbmanage.ScriptRun;
import psdi.dbmanage.Utility;
import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.connection.DatabaseConnectionFactory;
import psdi.dbmanage.log.SummaryLogAppender;
import psdi.dbmanage.statement.Script;
import psdi.util.MXException;
import psdi.util.StringUtility;
import psdi.webclient.upgrade.MXApplyTransactions;

 public class ScriptExecutionInfo implements ScriptApp {
	
	 /**
	  * Script type codes, each also an index into SCRIPT_EXTENSIONS; 0 means no script was found.
	  */
	 public static final int SQLFILE = 1;
	 public static final int ORAFILE = 2;
	 public static final int SQSFILE = 3;
	 public static final int MXSFILE = 4;
	 public static final int CLASSFILE = 5;
	 public static final int MSGFILE = 6;
	 public static final int DB2FILE = 7;
	 public static final int DBCFILE = 8;
	 public static final int CSVFILE = 9;
	
	 /**
	  * Index 0 is ".unk", so an unresolved script still yields a name in getScriptFileName.
	  */
	 static final String SCRIPT_EXTENSIONS[] = {".unk", ".sql", ".ora", ".sqs", 
	                                             ".mxs", ".class",  ".msg", ".db2", ".dbc", ".csv" };

	 /**
	  * One of the type constants, or 0 when no script was found; it picks the runner in
	  * executeScript.
	  */
	 private int fileType;
	 
	 /**
	  * Set only for CLASSFILE scripts.
	  */
	 private Class<? extends Object> scriptClass = null;
     /**
      * Opened for SQL, ORA, SQS, DB2, MXS and MSG scripts; DBC and CSV scripts use scriptLocation
      * instead.
      */
     private InputStream fileStrm = null;
     private boolean installMode = false;
     private String fileName;
     private DatabaseConnection dc;
     private SummaryLogAppender summaryLogAppender = null;
     /**
      * Read and cleared by isCheckingLastGood, so it covers one run only.
      */
     private boolean useLastGood = false;
     /**
      * Handed to a script class's three-argument constructor; stays null unless setParams is
      * called.
      */
     private HashMap<String, String> params = null;
     /**
      * Set only for DBC and CSV scripts, whose runners take a File rather than a stream.
      */
     private File scriptLocation = null;
     
     /**
      * Returns a ScriptExecutionInfo object, which contains information about how to execute the script, 
      * based on the context given.  If a class named psdi.&lt;productDir&gt;.en.&lt;fileName&gt; exists,
      * the script is that class; otherwise the script file is looked up under the "en" directory of rootDir.
      * This method doesn't actually execute any commands in the script.
      * It is ready to be executed, when the executeScript method is called by the caller.
      * 
      * @param rootDir - root dir where script files can be found, in the "en" subdirectory
      * @param productDir - directory for this product
      * @param fileName - script name without extension
      * @param dc - database connection the script runs against
      * @return
      * @throws Exception
      */
     public static ScriptExecutionInfo getScriptExecutionInfo(
    		 		String rootDir, 
    		 		String productDir,  
    		 		String fileName, 
    		 		DatabaseConnection dc) throws Exception {
    	 
         ScriptExecutionInfo ret = null;
         
         try {
        	// File separators become dots, so on a "/" system productDir "a/b" and fileName "x"
        	// give the class name "psdi.a.b.en.x".
        	String className =  "psdi." + productDir.replace(File.separator, ".") 
        			+ ".en." + fileName;
            Class<?> foundClass = Class.forName(className);
            ret = new ScriptExecutionInfo(dc, fileName);
            // Unchecked cast; the class is only instantiated later through reflection, in
            // runScriptClass.
            ret.scriptClass = (Class<? extends Object>) foundClass;
            ret.fileType = CLASSFILE;
            
         } catch (ClassNotFoundException ce) {
        	 // Only a missing class leads to the file lookup; any other exception thrown by
        	 // getScriptExecutionInfo goes back to the caller.
        	 ret = getSubScriptExecutionInfo(dc, rootDir, productDir, fileName);
         } 
         
         return ret;
     }
     
     /**
      * Returns a ScriptExecutionInfo for a script file, without looking for a script class.
      * If the file type cannot be determined, the script type is left as not found.
      *  
      * @param dc
      * @param rootDir
      * @param productDir
      * @param fileName
      * @return
      */
     public static ScriptExecutionInfo getSubScriptExecutionInfo(
    		 		DatabaseConnection dc, String rootDir, 
    		 		String productDir,  String fileName)  {
    	 
    	 ScriptExecutionInfo ret = new ScriptExecutionInfo(dc, fileName);
    	 
         try {
             // The connection is passed as a plain JDBC Connection because getFileType only needs
             // its metadata.
             ret.fileType = ret.getFileType(dc, rootDir, productDir, fileName);

         } catch (Exception e) {
        	 // Any failure while probing or opening files is printed and reported as not found, so
        	 // callers check scriptNotFound rather than catching.
        	 ret.fileType = 0;
            System.out.println(e);
        }
         return ret;
     }
	 
	 private ScriptExecutionInfo(DatabaseConnection dc, String fileName) {
		 this.fileName = fileName;
		 this.dc = dc;
	 }
     
	 /**
	  * Find out what type of script this will be.  If found,
	  * an inputstream will be setup, to execute the script. 
	  * 
	  * @param con
	  * @param rootDir
	  * @param productDir
	  * @param name
	  * @return
	  * @throws Exception
	  */
	 private int  getFileType(Connection con, String rootDir, String productDir,  String name)
	 	throws Exception {
	    
		// Lookup order sets precedence: .sql, then .dbc, then the variant for this database, then
		// .mxs, .msg and .csv. If both x.sql and x.ora exist, x.sql wins even on Oracle.
		String scriptDir = rootDir + "en" + File.separator + productDir;
		
		if (ScriptFileExists( scriptDir, name, SQLFILE )) {
			 fileStrm =  getScriptFileStream(rootDir, name, SQLFILE, productDir);
			 return SQLFILE;
		}
		
		if (ScriptFileExists( scriptDir, name, DBCFILE )) {
			scriptLocation = new File(scriptDir, name +  SCRIPT_EXTENSIONS[DBCFILE]);
	        return DBCFILE;
		}
		
		// Metadata is read only when neither a generic .sql nor a .dbc file exists.
		String dbProductName =  con.getMetaData().getDatabaseProductName().toUpperCase();
		
		 // Substring matches on the uppercased product name pick .ora, .sqs or .db2; for any other
		 // database, the lookup goes straight to the generic types.
		 if ( dbProductName != null &&  dbProductName.toUpperCase().indexOf("ORACLE") >= 0) {
			 if (ScriptFileExists(scriptDir, name, ORAFILE)) {
				 fileStrm =  getScriptFileStream(rootDir, name, ORAFILE, productDir);
				 return ORAFILE;
			 }
		 } else  if ( dbProductName != null &&  dbProductName.indexOf("MICROSOFT") >= 0) {
			 if (ScriptFileExists(scriptDir, name, SQSFILE)) {
				 	fileStrm =  getScriptFileStream(rootDir, name, SQSFILE, productDir);
				 	return SQSFILE;
			 }
		 } else if (dbProductName != null &&  dbProductName.indexOf("DB2") >= 0) {
			 if (ScriptFileExists(scriptDir, name, DB2FILE)) {
				 	fileStrm =  getScriptFileStream(rootDir, name, DB2FILE, productDir);
				 	return DB2FILE;
			 }
		 }
	    
		 if (ScriptFileExists(scriptDir, name, MXSFILE)) {
			 fileStrm =  getScriptFileStream(rootDir, name, MXSFILE, productDir);
			 return MXSFILE;
		 }
		 
		 if (ScriptFileExists(scriptDir, name, MSGFILE)) {
			 fileStrm =  getScriptFileStream(rootDir, name, MSGFILE, productDir);
			 return MSGFILE;
		 }
		 
		 if (ScriptFileExists(scriptDir, name, CSVFILE)) {
			 scriptLocation = new File(scriptDir, name +  SCRIPT_EXTENSIONS[CSVFILE]);
		     return CSVFILE;
		 }
		 
		 // No candidate file exists, so the type is "not found".
		 return 0;
	 }

	 private boolean ScriptFileExists(String scriptDir, String name, int scriptType)  {

	        String fileName = name + SCRIPT_EXTENSIONS[scriptType];
	      	 	
	        File f = new File( scriptDir, fileName );
	    
		    return f.exists();
	  }
	 	 
	 /**
	  * Opens the stream immediately; it is not closed in the code shown here, and the
	  * getFileStream comment makes closing the caller's job.
	  */
	 private InputStream getScriptFileStream(String rootDir, String name, int type, String productDir) throws Exception {
		 
		 String fileName = name + SCRIPT_EXTENSIONS[type];
		 String scriptDir = rootDir + File.separator + "en" + File.separator + productDir;
		
		 File f = new File(scriptDir, fileName);
		 return new FileInputStream(f);
	 }
	
	 /**
	  * Get the script type for this script
	  * @return
	  */
	 public int getScriptType() {
		 return fileType;
	 }
	 
	 /**
	  * Get the script stream if this is a file type.  The stream
	  * should be closed by the caller when finished using.
	  * @return
	  */
	 public InputStream getFileStream() {
		 return fileStrm;
	 }
	 
	 public Class<? extends Object> getScriptClass() {
		 return scriptClass;
	 }
	 
	 public boolean scriptNotFound() {
	    // True only for type 0; a script found as a class always has CLASSFILE.
	    return (fileType == 0) ? true : false;
	 }
	 
	 public void executeScript(PrintStream outPrintStream) throws Exception {
		// Used only when setLogAppender was not called first; once created, it is reused by later
		// calls on this object.
		if (summaryLogAppender == null) {
			summaryLogAppender = new SummaryLogAppender(null, outPrintStream);
		}
		
		// A type of 0 matches no case, so an unresolved script returns without doing anything.
		switch (getScriptType()) {
			case CSVFILE:
				runCsvFileInfo();
				break;
			case DBCFILE:
				runDbcFileInfo();
				break;
			case SQLFILE:
			case ORAFILE:
			case SQSFILE:
			case DB2FILE:
				runScriptFileInfo();
				break;
			case MXSFILE:
				runMxsFileInfo(dc, fileStrm, outPrintStream, fileName);
				break;
			case CLASSFILE:
				runScriptClass(dc, scriptClass, outPrintStream);
				break;
			case MSGFILE:
				runMsgFileInfo(dc, fileStrm,  outPrintStream, fileName);
				break;
		}
		
	 }
	 
	 private void runCsvFileInfo() throws Exception {
		 
		 if (summaryLogAppender != null) {
			 summaryLogAppender.info("script.start",
			  		 new String[] {fileName,
			  		 "csv" });
		 }
		 
		 // The bulk loader gets the directory and file name separately, both taken from the File
		 // built in getFileType.
		 BLT blt = new BLT();
		 blt.setInputDir(scriptLocation.getParent());
		 blt.setFileName(scriptLocation.getName());
		 blt.setConnection(dc);
		 blt.execute();
	 }

	/**
	 * Runs the DBC script file, resuming from the last good statement if requested.
	 * @throws Exception 
	 */
	 private void runDbcFileInfo() throws Exception {

		 
		 if (summaryLogAppender != null) {
			 summaryLogAppender.info("script.start",
			  		 new String[] {fileName,
			  		 "dbc" });
		 }
		 
         ScriptRun run = new ScriptRun();
		 run.setConnection(dc);
         run.giveScriptFile(scriptLocation);
		 run.setDevelopmentMode(false);
		 run.setInstall(installMode);

		 if (summaryLogAppender != null) {
			 run.setLogAppender(summaryLogAppender);
		 }
		 

		 // Resume handling is chosen per run; the flag is cleared here, so a second executeScript
		 // starts from the beginning unless setUpdateLastGood(true) is called again.
		 if (isCheckingLastGood()) {
			  runDbcScriptLastGoodLine(run);
		 } else {
			 run.run();
		 }
	}
	 
	/**
	 * Returns the current flag and resets it to false.
	 */
	private boolean isCheckingLastGood() {
		boolean ret = useLastGood;
		useLastGood = false;
		return ret;
	}

	private void runMsgFileInfo(Connection con, InputStream fileStrm,
			   PrintStream tmpOut, String fileName) throws Exception {
	
		 if (summaryLogAppender != null) {
			 summaryLogAppender.info("script.start",
			  		 new String[] {fileName,
			  		 "msg" });
		 }
		 
	  	// The process-wide MessageUpdateControl setting picks plain message loading, loading with
	  	// combined response fields, or refusal.
	  	if (MessageUpdateControl.getProcMessages() == MessageUpdateControl.PROCESS_V_MESSAGES.PROCESS_V_MSG) {
	    	
	    	 if (summaryLogAppender != null) {
	    		 summaryLogAppender.info("script.run", new MXExceptionWithDefault(
	    				 "scriptrun", "processMessages", "Messages file will be processed"));
	    	 }
	    	 
	  		MessageLoader.setLogSql(true);
	  		MessageLoader.writeMessages(con, fileStrm, tmpOut);
	  	} else {
	
			if (MessageUpdateControl
					.getProcMessages() == MessageUpdateControl.PROCESS_V_MESSAGES.PROCESS_V_MSG_RESPONSE_COMBINED) {
				
				if (summaryLogAppender != null) {
		    		 summaryLogAppender.info("script.run", new MXExceptionWithDefault(
		    				 "scriptrun", "processMessagesWithResponse", "Messages file will be processed and response fields will be combined"));
		    	 }
				
				MessageLoader.setLogSql(true);
		  		MessageLoader.writeMessages(con, fileStrm, tmpOut, true);
			} else {
				// Any other setting means the message file must not run; the error is logged and
				// thrown so the plan stops here.
				MXException mxe = new MXExceptionWithDefault(
						"scriptrun",
						"procMessageControlFlag",
						"Messages file will not be processed. The script {0}  should not be in plan",
						new Object[] { fileName });
				
				if (summaryLogAppender != null) {
					summaryLogAppender.error("script.run", mxe);	
				}
	    		 
				throw mxe;
			}
		}

	}
	  	
	private void runMxsFileInfo(Connection con, InputStream fileStrm,
		   PrintStream tmpOut, String fileName) throws Exception {
	 
		
		 if (summaryLogAppender != null) {
			 summaryLogAppender.info("script.start",
			  		 new String[] {fileName,
			  		 "mxs" });
		 }
		 MXApplyTransactions.applyScreenUpdates(con, fileStrm, tmpOut, fileName);
	 }
		
		
	private void runScriptFileInfo() throws Exception {
	
		String sqlScriptText = null;
		
		 if (summaryLogAppender != null) {
			 summaryLogAppender.info("script.start", fileName);
		 }
		 
		 ScriptRun run = new ScriptRun();
		
		// The whole stream is read into memory before it is parsed into statements.
		sqlScriptText = Util.getFileText(fileStrm);
		// A file that is empty or holds only whitespace is skipped after its start message is
		// logged, with no ScriptRun executed.
		if (sqlScriptText.trim().length() == 0) {
			return;
		}
		Script script = Script.createFromSQLScript(fileName, sqlScriptText);
		run.setConnection(dc);
		run.setScript(script);
		run.setDevelopmentMode(false);
		run.setInstall(installMode);
		
		if (isCheckingLastGood()) {
			runDbcScriptLastGoodLine(run);
			useLastGood = false;
		} else {
			run.run();
		}
	}
		
	/**
	* Executes the script, beginning after the last good statement and freeform line
	* recorded in maxvars, if there are any.
	* @param run
	* @throws Exception 
	*/
	private static void runDbcScriptLastGoodLine(ScriptRun run) throws Exception {
	
		DatabaseConnection dc = run.getConnection();
	
		FrameworkData fd = dc.getFrameworkData();
	
		Integer lastGoodStatement = null;
		
		Integer lastGoodFfLine = null;
		
		// If no statement row exists, both positions stay null and the freeform row is never read.
		String lgs = fd.selectFirstString("select varvalue from maxvars where varname = 'BMXLGSTATEMENT' ");
	
		if (lgs != null) {
			
			// A stored value that is not an integer throws NumberFormatException before the script
			// runs.
			lastGoodStatement = Integer.parseInt(lgs);
			
			String lgff = fd.selectFirstString("select varvalue from maxvars where varname = 'BMXLGFFLINE' ");
			
			if (lgff != null) {
				lastGoodFfLine = Integer.parseInt(lgff);
			}
			
			// The saved positions are removed before the run, so a successful run leaves none
			// behind; a new failure writes fresh ones through recordLastGoodLine.
			Utility.updateScriptMaxVar(dc, new String[] {"delete from maxvars where varname in ('BMXLGSTATEMENT','BMXLGFFLINE') ",
														  "delete from maxvartype where varname in ('BMXLGSTATEMENT','BMXLGFFLINE') "
														 });
		}
	
		try {
			run.run(lastGoodStatement, lastGoodFfLine);
		} catch (Exception e) {
			// The resume point is recorded first, then the original exception is rethrown
			// unchanged.
			recordLastGoodLine(e, run);
			throw e;
		}
	}
	
	/**
	 * Rolls back and, for a script failure, stores the last good statement and
	 * freeform line in maxvars. Errors while doing so are ignored.
	 * @param e 
	 * @param run
	 */
	private static void recordLastGoodLine(Exception e, ScriptRun run) {
		
		Connection con = run.getConnection();
		try {
		
			if (con != null) {
				// Rolling back first discards the failed script's partial work, so the commit
				// below writes only the resume rows.
				if (con.getAutoCommit() == false) {
					con.rollback();
				}
			
				if (e instanceof MXException) {
		
					MXException mxe = (MXException) e;
					// Only a dbchange/ScriptFailure error has a position to save; any other error
					// is just rolled back.
					if (mxe.getErrorGroup().equals("dbchange")
							&& mxe.getErrorKey().equals("ScriptFailure")) {
		
						Object param[] = mxe.getParameters();
						// The parameters hold the last good statement index first and the freeform
						// line, possibly null, second. A failure with parameters {12, null} stores
						// BMXLGSTATEMENT = '12' and no freeform row.
						Integer lastGoodStatement = (Integer) param[0];
						Integer lastGoodFfLine = (Integer) param[1];
						Utility.updateScriptMaxVar(con,
								new String[] {"delete from maxvars where varname in ('BMXLGSTATEMENT','BMXLGFFLINE') ",
											  "delete from maxvartype where varname in ('BMXLGSTATEMENT','BMXLGFFLINE') ",
											  StringUtility.replaceAll("insert into maxvars (varname, varvalue, maxvarsid) values ('BMXLGSTATEMENT', '<lgs>', maxvarsseq.nextval)",
												       new Object[] {"<lgs>", lastGoodStatement.toString()}),
											  "insert into maxvartype (varname, vartype, description, maxvartypeid) values ('BMXLGSTATEMENT', 'SYSTEM', " +
												""           + "'Last Good Statement', maxvartypeseq.nextval)" });
		
						// The freeform row is written only when a freeform line was reported.
						if (lastGoodFfLine != null) {
							Utility.updateScriptMaxVar(con, new String[] {
												StringUtility.replaceAll("insert into maxvars (varname, varvalue, maxvarsid) values ('BMXLGFFLINE', '<lglff>', maxvarsseq.nextval)",
													     new Object[] {"<lglff>", lastGoodFfLine.toString()}),
												 "insert into maxvartype (varname, vartype, description, maxvartypeid) values ('BMXLGFFLINE', 'SYSTEM', " +
												 ""  + "'Last Good Freeform Line', maxvartypeseq.nextval)" });
						}
		
						con.commit();
					}
				}
			}
		} catch (Exception ee) {

		}
	}
		
	/**
	 * The script's work happens in its constructor; the new instance is not kept.
	 */
	private void runScriptClass(Connection con, Class<? extends Object> c,  PrintStream tmpOut) throws Exception{
		
		 if (summaryLogAppender != null) {
			 summaryLogAppender.info("script.start", new String[] {c.getName(), "class" });
		 }
		 
		 try {
			  
			    Object classparams [] = new Object[3];
		        Class<?> paramTypes[] = new Class[3];
		        
		        paramTypes[0] = Class.forName("java.sql.Connection");
		        paramTypes[1] = Class.forName("java.util.HashMap");
		        paramTypes[2] = Class.forName("java.io.PrintStream");
		    
		        // The three-argument form gets a DatabaseConnection built from the connection, the
		        // params map and the output stream.
		        classparams[0] = DatabaseConnectionFactory.getDatabaseConnection(con);
		        classparams[1] = params;
		        classparams[2] = tmpOut;
		        
		        // The three-argument constructor is tried first; if the class lacks it, the
		        // one-argument constructor taking a Connection is used.
		        try {
		        	Constructor<? extends Object> ctor = c.getConstructor(paramTypes);
		        	ctor.newInstance(classparams);
		        } catch (NoSuchMethodException ce) {
		        	
			        Class<?>[] paramType = {
			        		Class.forName("java.sql.Connection")
			        		};
			        
			       Constructor<? extends Object> ctr = c.getConstructor(paramType);
			       Object[] param = {
			           con
			       };
			       ctr.newInstance(param);
		        }
		        
        } catch (Exception e) {
        	 // Reflection wraps errors thrown by the constructor, so the underlying cause is
        	 // unwrapped for logging and for its message.
        	 Throwable realError = (e instanceof InvocationTargetException)
        		 ? ((InvocationTargetException)e).getTargetException() : e;
        	 
        	 if (summaryLogAppender != null) {
        		summaryLogAppender.error("scriptapp", realError);
        	 }
        	 
        	 // Only the message is carried over; if the class has neither constructor, the
        	 // NoSuchMethodException message is what the caller sees.
        	 throw  new Exception (realError.getMessage());
        }
		 
		 // Runs only after the class script succeeds; if text searching is enabled afterwards, it
		 // is reported and its jobs are stopped.
		 TextSearch ts = new TextSearch(null, con, this);
		 if (ts.isTextSearchingEnabled()) {
			 
			 if (summaryLogAppender != null) {
				 summaryLogAppender.error("scriptapp", "Text Searching was turned on.");
			 }
			 System.out.println("Text Searching was turned on.");
			 
			 ts.stopTextSearchJobs(true, true);
		 }
	 }

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}
	
	public void setInstallMode(boolean installMode) {
		this.installMode = installMode;
	}
	
	/**
	 * Asks the next executeScript of a SQL-family or DBC script to resume from the saved position.
	 */
	public void setUpdateLastGood(boolean updateLastGood) {
		this.useLastGood = updateLastGood;
	}
	
	/**
	 * Must be called before executeScript to replace the default appender built there.
	 */
	public void setLogAppender(SummaryLogAppender logger) {
		summaryLogAppender = logger;
	}

	public String getScriptFileName() {
		// The type indexes the extension table, so a class script gives "name.class" and an
		// unresolved one "name.unk".
		return (fileName + SCRIPT_EXTENSIONS[fileType]);
	}
}
