/*
 * Command-line runner that executes database scripts. It runs either one named script or, when the
 * file name is "ALL", every file in a folder under the root's "en" directory. Versioned names are
 * sorted into version order first. main parses the arguments, then init loads the properties and
 * opens the log file and appenders, which are held in static fields. Only then can loadScriptInfo
 * run each script through ScriptExecutionInfo, reopening the connection whenever a script has
 * closed it, then run EAuditFix and commit. A failure is rethrown wrapped in a message that names
 * the log file.
 */
package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.AppenderAdapter;
import com.ibm.tivoli.maximo.dbmanage.LogSQL;
import com.ibm.tivoli.maximo.dbmanage.ScriptDBConnect;
import com.ibm.tivoli.maximo.dbmanage.log.DBScriptTimingAppender;
import com.ibm.tivoli.maximo.dbmanage.log.ScriptApp;
import com.ibm.tivoli.maximo.integrity.Repair;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.connection.DatabaseConnectionFactory;
import psdi.dbmanage.log.SummaryLogAppender;
import psdi.dbmanage.log.WarningsLogAppender;
import psdi.util.MXProperties;

public class RunScriptFile implements ScriptApp, ReportCollector {
	String inDir = null;
	String inFile = null;
	Properties properties = null;
	String errorTxt = "";
	String newMSFileName = null;
	/**
	 * These loggers are static, shared by every instance, and set by init. summaryLogAppender
	 * stays null until init runs.
	 */
	private static WarningsLogAppender warningsLogger = null;
	private static SummaryLogAppender summaryLogAppender = null;
	private static ScriptAppConsoleAppender scriptLogger = new ScriptAppConsoleAppender();
	private static LogSQL sqlLogger = null;

	/**
	 * A null connection only prints a message and returns. Every later failure becomes an
	 * Exception whose message points to newMSFileName.
	 */
	public void loadScriptInfo() throws Exception {
		try {
			Connection con = getConnection();

			if (con == null) {
				System.out
						.println("Error getting connection from the database.");
				return;
			} else {
				// Exact, case-sensitive match; any other value is treated as a single script name.
				if (inFile.equals("ALL")) {
					/* This is the case where it has to look through the directory and execute all the */
					/* files inside the directory */
					File f = null;
					System.out.println("Dir is " + inDir);
					String scriptDir = getRootDirectory() + File.separator + "en" + File.separator + inDir;
					f = new File(scriptDir);
					if (f.isDirectory()) {
						File[] allFiles = f.listFiles();
						System.out.println("Files is " + allFiles.length);
						/*
						 * Sort the files so that versioned scripts
						 * (V<version>_<number>.<ext>) run in version order.
						 */
						if (allFiles != null) {
							List<File> l = Arrays.asList(allFiles);
							if (l != null) {
								// Two names matching the versioned pattern, which requires a
								// three-character extension with no digit or dot, are compared by
								// three integers in turn. Any other pair is compared lexically.
								// Example V7604_01.sql against V7605_02.sql: the first key is
								// "760" for both. The second is "4" against "5", so V7604 sorts
								// first. A tie there would fall to "01" against "02".
								Collections.sort(l, new Comparator<File>() {
									@Override
									public int compare(File file1, File file2) {
										String name1 = file1.getName();
										String name2 = file2.getName();
										int compareInt = 0;
										if (name1
												.matches("^V[0-9]{4,5}_[0-9]+\\.[^\\d.]{3}$")
												&& name2
												.matches("^V[0-9]{4,5}_[0-9]+\\.[^\\d.]{3}$")) {
											int int1 = getInt(name1, 'V', 1, 3,
													'_', 0);
											int int2 = getInt(name2, 'V', 1, 3,
													'_', 0);
											compareInt = int1 - int2;
											if (compareInt == 0) {
												int1 = getInt(name1, 'V', 4, 0,
														'_', 0);
												int2 = getInt(name2, 'V', 4, 0,
														'_', 0);
												compareInt = int1 - int2;
												if (compareInt == 0) {
													int1 = getInt(
															name1,
															'_', 1, 0,
															'.', 0);
													int2 = getInt(
															name2,
															'_', 1, 0,
															'.', 0);
													compareInt = int1 - int2;
												}
											}
										} else {
											compareInt = name1
												.compareTo(name2);
										}
										return compareInt;
									}

									// Parses the text from offset characters past the first
									// beforeChar up to the last afterChar, capped at maxChars
									// characters when maxChars > 0. For V76040_01.sql with ('V',
									// 1, 3, '_'), the range 1 to 6 is capped to 1 to 4, giving
									// 760. With ('V', 4, 0, '_') it gives "40". Any parse failure
									// returns defaultValue.
									private int getInt(String name,
										char beforeChar, int offset, int maxChars,
										char afterChar, int defaultValue) {
										int intValue = 0;
										try {
											int index1 = name.indexOf(beforeChar)
												+ offset;
											int index2 = name.lastIndexOf(afterChar);
											if (maxChars > 0) {
												if ((index2 - index1) > maxChars) {
													index2 = index1 + maxChars;
												}
											}
											String substring = name.substring(
													index1, index2);
											intValue = Integer.parseInt(substring);
										} catch (Exception e) {
											intValue = defaultValue;
										}
										return intValue;
									}
								});
								if(l != null) {
									// Arrays.asList is backed by allFiles, so the sort has already
									// reordered it; toArray yields the same order.
									allFiles = l.toArray(new File[0]);
								}
							}

							for (int k = 0; k < allFiles.length; k++) {
								File processFile = allFiles[k];
								String fileName = processFile.getName();
								System.out.println("Name is "+ fileName.substring(0, fileName.indexOf(".")));
								// The script name passed on is the file name up to its first '.'.
								runScript(con, fileName.substring(0, fileName.indexOf(".")));
								// A script may close the connection, so a fresh one is opened
								// before the next file.
								if (con.isClosed()) {
									System.out.println("reopening the connection");
									con = getConnection();
								}
							}
						}
					}
				} else {
					runScript(con, inFile);
				}
				scriptLogger.info("scriptapp",
						"RunScript complete: Successful");
				summaryLogAppender.info("scriptapp",
						"RunScript complete: Successful");
				if (con.isClosed()) {
					System.out.println("reopening the connection");
					con = getConnection();
				}
				// The audit check runs once, after all scripts, and its changes are committed with
				// the final commit.
				fixEAudit(con, getDefaultPrintStream());
				con.commit();
				con.close();
			}
		} catch (Exception e) {
			errorTxt = "RUNNING SCRIPT FILE " + inFile
					+ " COMPLETED WITH ERROR. CHECK ERRORS IN "
					+ " LOG FILE -" + newMSFileName;
			Exception w = new Exception(errorTxt, e);
			throw w;
		} finally {
			// Runs on success and failure alike, closing the summary log section.
			summaryLogAppender.info("scriptapp.close", "close");
		}
	}

	/**
	 * Runs the column check and repair on the given connection, with an output file created in the
	 * root's log directory. The console message appears only when at least one column was added.
	 */
	private void fixEAudit(Connection con, PrintStream out) throws Exception {
		EAuditFix check = new EAuditFix();
		check.setLogAppender(summaryLogAppender);
		check.setScriptAppConsoleAppender(scriptLogger);
		check.setOutdir(getRootDirectory() + File.separator + "log");
		File outfile = new File(check.getOutdir(), check
				.generateOutputFileName());
		OutputStream logStream = new FileOutputStream(outfile);
		logStream = new BufferedOutputStream(logStream);
		check.setConnection(con);
		check.checkAndRepair();
		logStream.close();
		int numRepair = check.getNumMissing();

		if (numRepair != 0) {
			scriptLogger.info("scriptapp", "EAuditFix: " + numRepair
					+ " columns added. \nSee log " + check.getLogFileName());
		}
	}

	/**
	 * Uses the SQL-logging connection when init created a LogSQL. On failure it prints the stack
	 * trace and returns null, which loadScriptInfo checks for.
	 */
	public Connection getConnection() {
		Connection conDB = null;

		try {
			if (sqlLogger != null)
				conDB = ScriptDBConnect.getConnection(properties, sqlLogger);
			else
				conDB = ScriptDBConnect.getConnection(properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conDB;
	}

	/**
	 * Throws before executing when neither a class nor a text file exists for the name. After a
	 * successful run it commits if the script left the connection open. script.complete is logged
	 * as false when anything is thrown and as true otherwise.
	 */
	public void runScript(Connection tempCon, String inFile) throws Exception {

		boolean scriptFinished = false;

		DatabaseConnection dc = DatabaseConnectionFactory
				.getDatabaseConnection(tempCon);

		trace("getRootDirectory(): " + getRootDirectory());
		trace("inDir: " + inDir);
		trace("inFile: " + inFile);

		ScriptExecutionInfo sl = ScriptExecutionInfo.getScriptExecutionInfo(
				getRootDirectory(), inDir, inFile, dc);
		if (sl.scriptNotFound()) {
			String msg = "Script class or text file for " + inFile
					+ " does not exist.  " + "Please contact system administrator.";
			throw (new Exception(msg));
		}

		try {
			try {
				if (summaryLogAppender != null) {
					sl.setLogAppender(summaryLogAppender);
				}
				sl.executeScript(getDefaultPrintStream());

				if (!tempCon.isClosed()) {
					tempCon.commit();
				}
			} catch (Exception e) {

				System.out.println(AppenderAdapter.listException(e));
				throw (e);
			}
		} catch (Throwable e) {
			summaryLogAppender.info("script.complete",
					scriptFinished);
			throw e;
		}
		scriptFinished = true;
		summaryLogAppender.info("script.complete",
				scriptFinished);
	}

	/**
	 * Uses the inFile field, not a parameter. With mxe.name MXServer and inFile V7604_01 this
	 * gives MXServer_RUNSCRIPT_V7604_01.log. The warnings log gets
	 * WarningsMXServer_RUNSCRIPT_V7604_01.log.
	 */
	public String getScriptErrorFileName(String mxserverName) throws Exception {
		String newFileName = null;
		try {
			newFileName = mxserverName + "_RUNSCRIPT_" + inFile
					+ ".log";
			return newFileName;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Derived from the classpath root URL, decoded and stripped of its leading character and a
	 * trailing "classes/". For "/opt/app/classes/" it gives "opt/app/", then "/opt/app/" once the
	 * separator is restored. For "/C:/app/classes/" on Windows it gives "C:\app\". user.dir is
	 * used when there is no such resource.
	 */
	public String getRootDirectory() throws Exception {
		String rootDirName = null;
		URL u = this.getClass().getResource("/");
		if (u != null) {
			String s = u.getFile();
			if (s != null && s.length() > 1) {
				rootDirName = URLDecoder.decode(s.substring(1), "UTF-8");
				if (rootDirName.endsWith("classes/")) {
					rootDirName = rootDirName.substring(0, rootDirName.length()
							- "classes/".length());
				}
				if (File.separatorChar != '/') {
					rootDirName = rootDirName.replace('/', File.separatorChar);
				}
			}
		}
		if (rootDirName == null) {
			rootDirName = System.getProperty("user.dir");
		}
		if (File.separatorChar == '/' && rootDirName.indexOf('/') > -1) {
			if (!rootDirName.startsWith(File.separator)) {
				rootDirName = File.separator + rootDirName;
			}
			if (!rootDirName.endsWith(File.separator)) {
				rootDirName = rootDirName + File.separator;
			}
		}
		return rootDirName;
	}

	/**
	 * Lines are joined with "\n" and no trailing newline; an empty stream returns "". Bytes are
	 * read with the platform default charset.
	 */
	public String getFileText(InputStream fileStrm) throws IOException {

		StringBuffer buf = new StringBuffer();
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(
				fileStrm));

		// no lookahead buffer, so need to handle first line specially
		String line = lnr.readLine();
		if (line == null) {
			return "";
		}
		buf.append(line);

		while ((line = lnr.readLine()) != null) {
			buf.append("\n").append(line);
		}

		return buf.toString();
	}

	public void setInputDir(String dirName) {
		inDir = dirName;
	}

	public void setFileName(String fileName) {
		inFile = fileName;
	}

	/**
	 * Log stream opened by init; null until then.
	 */
	PrintStream printStream = null;

	private PrintStream getDefaultPrintStream() {
		return printStream;
	}

	/**
	 * No arguments prints usage and exits with 0. The input directory defaults to "script". Any
	 * thrown exception exits with 1, and success with 0.
	 */
	public static void main(String[] argv) {
		RunScriptFile rsf = null;
		String inputDir = null;
		String fileName = null;

		try {

			if (argv.length == 0) {
				System.out
						.println("Usage : -c<input directory name> -f<script file name> -h<help> -x<debug mode>"
								+ "\n");
				System.exit(0);
			}
			for (int i = 0; i < argv.length; i++) {
				// Get parameter name, including the dash
				String paramName = argv[i].substring(0, 2);

				// Get parameter value
				String paramValue = argv[i].substring(2);

				// If no parameter value, set to empty
				if ((paramValue == null) || (paramValue.length() <= 0)) {
					paramValue = "";
				}

				// usage statement.
				if (paramName.equalsIgnoreCase("-h")
						|| paramName.equalsIgnoreCase("-help")) {
					System.out
							.println("Usage : -c<input directory name> -f<script file name> -h<help>"
									+ "\n");

					System.exit(0);
				} else if (paramName.equalsIgnoreCase("-c")) {
					// If parameter specified, but no parameter value, then
					// error
					if (paramValue.equals("")) {
						throw new Exception(
								"-c parameter was specified but no input subdirectory was specified.");
					}

					inputDir = paramValue;
				} else if (paramName.equalsIgnoreCase("-f")) {
					// If parameter specified, but no parameter value, then
					// error
					if (paramValue.equals("")) {
						throw new Exception(
								"-f parameter was specified but no script file was specified.");
					}

					fileName = paramValue;
				} else if (paramName.equalsIgnoreCase("-x")) {
					System.out.println("-x option for Debug and L3");
					// This static flag also turns on trace output and, in init, query logging.
					UpdateDB.debugMode = true;
				} else {
					throw new Exception("Invalid parameter: " + paramName);
				}
			}
			rsf = new RunScriptFile();
			if (inputDir == null || inputDir.length() <= 0) {
				inputDir = "script";
			}
			rsf.setInputDir(inputDir);
			rsf.setFileName(fileName);
			rsf.init();
			rsf.loadScriptInfo();

		} catch (Exception e) {
			e.printStackTrace(System.out);
			// An argument error comes before init() has opened the log.
			if (summaryLogAppender != null) {
				summaryLogAppender.info("scriptapp", e);
			}
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Properties are read from a path relative to the working directory. A missing file is
	 * reported, and then the FileInputStream constructor throws. setFileName must come before
	 * this, because the log file name includes inFile.
	 */
	public void init() throws Exception {
		String propFileName = "maximo.properties";
		String propDir = ".." + File.separator + ".." + File.separator
				+ "applications" + File.separator + "maximo"
				+ File.separator + "properties";

		File propFile = new File(propDir, propFileName);
		if (!propFile.exists()) {
			System.out.println("Does not exist: " + propFile.getAbsolutePath());
		}

		FileInputStream fis = new FileInputStream(propDir + File.separator
				+ propFileName);
		properties = MXProperties.loadProperties(fis, false);
		// read properties

		String mxserverName = properties.getProperty("mxe.name", "MXServer");
		newMSFileName = getScriptErrorFileName(mxserverName);
		String rootDir = getRootDirectory() + File.separator + "log";
		File logFile = ScriptFileUtility.openLogFile(rootDir, newMSFileName);
		printStream = new PrintStream(new FileOutputStream(logFile));
		summaryLogAppender = new SummaryLogAppender(rootDir, printStream);
		sqlLogger = new LogSQL(printStream);
		if (UpdateDB.debugMode) {
			summaryLogAppender.setIncludingQueries(true);
		}
		scriptLogger.info("scriptapp", "Log file: " + newMSFileName);
		summaryLogAppender.info("scriptapp", "Log file: "
				+ newMSFileName);
		String warningsFileName = getScriptErrorFileName("Warnings"
				+ mxserverName);
		File warningsFile = new File(rootDir, warningsFileName);		
		warningsLogger = new WarningsLogAppender(warningsFile);
		
		DBScriptTimingAppender.setup();
	}

	/**
	 * Same as init() except the SQL logger is created only when asked. Otherwise sqlLogger keeps
	 * any earlier static value, and getConnection connects without it when that value is null.
	 */
	public void init(boolean useSQLLogger) throws Exception {
		String propFileName = "maximo.properties";
		String propDir = ".." + File.separator + ".." + File.separator
				+ "applications" + File.separator + "maximo"
				+ File.separator + "properties";

		File propFile = new File(propDir, propFileName);
		if (!propFile.exists()) {
			System.out.println("Does not exist: " + propFile.getAbsolutePath());
		}

		FileInputStream fis = new FileInputStream(propDir + File.separator
				+ propFileName);
		properties = MXProperties.loadProperties(fis, false);
		// read properties

		String mxserverName = properties.getProperty("mxe.name", "MXServer");
		newMSFileName = getScriptErrorFileName(mxserverName);
		String rootDir = getRootDirectory() + File.separator + "log";
		File logFile = ScriptFileUtility.openLogFile(rootDir, newMSFileName);
		printStream = new PrintStream(new FileOutputStream(logFile));
		summaryLogAppender = new SummaryLogAppender(rootDir, printStream);
		if (useSQLLogger) {
			sqlLogger = new LogSQL(printStream);
		}
		if (UpdateDB.debugMode) {
			summaryLogAppender.setIncludingQueries(true);
		}
		scriptLogger.info("scriptapp", "Log file: " + newMSFileName);
		summaryLogAppender.info("scriptapp", "Log file: "
				+ newMSFileName);
		String warningsFileName = getScriptErrorFileName("Warnings"
				+ mxserverName);
		File warningsFile = new File(rootDir, warningsFileName);
		warningsLogger = new WarningsLogAppender(warningsFile);
		DBScriptTimingAppender.setup();
	}

	/**
	 * Callback for integrity checks: logs each report and applies its repair immediately.
	 */
	@Override
	public void report(Report report) throws Exception {
		report.logReport();
		Repair r = report.getRepair();
		r.doRepair();
	}

	public static boolean enableTrace = false;

	/**
	 * Null text is ignored, and output appears only when enableTrace or debug mode is on.
	 */
	public static void trace(String traceData) {
		if (traceData != null) {
			if (enableTrace || UpdateDB.debugMode) {
				scriptLogger.info("scriptapp", traceData);
			}
		}
	}
}
