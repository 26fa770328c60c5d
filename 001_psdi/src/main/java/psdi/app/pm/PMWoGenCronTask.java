package psdi.app.pm;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import psdi.app.system.CrontaskParamInfo;
import psdi.iface.mos.ConversionUtil;
import psdi.mbo.DBShortcut;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.CombineWhereClauses;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.Message;
import psdi.util.Resolver;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Title: PMWoGenCronTask Description: PM WO Generation cron task to generate
 * the work orders for PMs based upon the parameters in MAXVARS by site. Check
 * out parameters in MAXVARS for more details.
 */
public class PMWoGenCronTask extends SimpleCronTask {

	/** set once start() has read the configuration; cronAction does nothing until then */
	private boolean initialized = false;

	private String notifyEmail = null;
	private String adminEmail = null;
	private String logFilePath = null;
	private String cronTaskName = null;
	private String cronTaskInstanceName = null;

	private static final String linefeed = "\n";
	private static final String breaktag = "<br>"; // line break for email
													// format...
	private String emailLineBreakType = linefeed; // assume plain text type;
													// otherwise, if html,
													// reset to break tag

	/**
	 * local MXServer logger for PM WO generation;
	 */
	private MXLogger PMWoGenCronTaskLogger = null;

	/**
	 * a list of the sites to process
	 */
	private List<String> siteList = null;

	/**
	 * instance-specific SQL where
	 */
	private String instance_pm_sqlwhere = null;

	/**
	 * start the cron task
	 */
	@Override
	public void start() {
		try {
			// Cron task initialization
			super.start();
			readConfig();
			// Set before the logger lookup, so a failure in getCronTaskLogger still leaves the
			// task runnable with a null logger.
			initialized = true;
			
			PMWoGenCronTaskLogger = getCronTaskLogger();
		} catch (Exception e) {
			if (myLogger.isDebugEnabled()) {
				myLogger.debug(e);
			}
			if (myLogger.isErrorEnabled()) {
				myLogger.error(e);
			}
		} catch (Throwable t) {
			if (myLogger.isDebugEnabled()) {
				myLogger.debug(t);
			}
			if (myLogger.isErrorEnabled()) {
				myLogger.error(t);
			}
		}
	}

	/**
	 * reads the email setting, the log file setting etc...
	 */
	public void readConfig() throws RemoteException, MXException {
		try {
			// Set logger properties

			adminEmail = MXServer.getMXServer().getProperty("mxe.adminEmail",
					getRunasUserInfo());

			logFilePath = getParamAsString("logfile");
			// Falls back first to the system message log file, then to a fixed path, so
			// logFilePath is never null after this.
			if (logFilePath == null || logFilePath.equals("")) {
				logFilePath = MXServer.getMXServer().getProperty(
						"mxe.msgLogFile", getRunasUserInfo());
			}

			if (logFilePath == null || logFilePath.equals("")) {
				logFilePath = "c:\\temp\\PMwogenCron.log";
			}

			logFilePath = logFilePath.trim();

			// determine whether to auto format string property param value
			String emailContentType = MXServer.getMXServer().getProperty("mxe.email.content.type", getRunasUserInfo());

			// An HTML mail content type switches line breaks to the break tag so emailed lines
			// stay separated.
			if ( (emailContentType != null) && (emailContentType.toLowerCase().startsWith("text/html") ) )
			{
				emailLineBreakType = breaktag;
			}

			// parse the site list once here rather than on each cronAction run
			siteList = createSiteList(getParamAsString("siteid"));
			
			// get param to determine instance-specific SQL where
			instance_pm_sqlwhere = getParamAsString("instance_pm_sqlwhere");
			
			// These names appear only in the grouped email header.
			cronTaskName = getCrontaskInstance().getString("CRONTASKNAME");
			cronTaskInstanceName = getCrontaskInstance().getString("instancename");
			
		} catch (MXApplicationException mxe) {
			if (myLogger.isErrorEnabled()) {
				myLogger.error(mxe.getMessage());
			}
		}
	}
	
	/**
	 *  returns List primary site list for cron task instance based on the 
	 *  String site list parameter (which is a comma delimited list of
	 *  site IDs) sent in
	 *  
	 *  if thelist is null or blank, gets and returns list of all active
	 *  site IDs from the Site table
	 *  
	 */
	private List<String> createSiteList(String thelist) throws MXException, RemoteException {
		
		// List of the site IDs
		List<String> sitesToProcessForPMWOGenInstance = null; 
		
        
		// if string parameter defining site list has a value, parse out the String value (the comma delimited list)
		// into a List of site IDs to process for this instance
		if (thelist != null && thelist.trim().length() > 0)   
		{
			// Empty tokens between consecutive commas are skipped by the tokenizer; site IDs are
			// upper-cased to match stored values. Duplicates are kept and such a site runs twice.
			StringTokenizer tn = new StringTokenizer(thelist, ",");
			sitesToProcessForPMWOGenInstance = new ArrayList<String>(tn.countTokens());
			while (tn.hasMoreTokens()) {

				String siteToken = tn.nextToken();

				if (siteToken == null) {
					continue;
				}

				siteToken = siteToken.trim();
				sitesToProcessForPMWOGenInstance.add(siteToken.toUpperCase());
			}
		} 
		// else parameter is empty, so get a list of sites from the Site table
		else 
		{ 
	        sitesToProcessForPMWOGenInstance = new ArrayList<String>();

	        // put all site IDs into the List
	         sitesToProcessForPMWOGenInstance = getSites(false);
		}	
		
		return sitesToProcessForPMWOGenInstance;
		
	}
	
	
	/**
	 * Makes a list of all sites
	 *
	 * @return a list of site IDs
	 * @param includeDisabled
	 *                whether or not to include inactive sites
	 */
	public List<String> getSites(boolean includeDisabled) throws MXException, RemoteException {

		DBShortcut dbShortcut = new DBShortcut();
		String sql = "select siteid from site";
		 
		if (!includeDisabled) {
			// active = 1 limits the list to active sites.
			sql = sql + " where active = 1";
	    } // end if

	    List<String> sitesToProcessForPMWOGenInstance = new ArrayList<String>();
	     
		try {
			// apply SQL formatting and transformations
			SqlFormat sqlFmt = new SqlFormat(getRunasUserInfo(), sql);
			String fmtSQL = sqlFmt.format();

			if (myLogger.isDebugEnabled()) {
				StringBuffer lQuery = new StringBuffer("");
				Object[] params_msg = {
						getRunasUserInfo().getLoginUserName(), "",
						"PMWoGenCronTask", "SITE", fmtSQL };
				lQuery.append(new MXSystemException("system", "mboset20",
						params_msg).getMessage());
				myLogger.debug(lQuery.toString());
			}
			
			dbShortcut.connect(getRunasUserInfo().getConnectionKey());
			ResultSet rs = dbShortcut.executeQuery(fmtSQL);
	
			while (rs.next()) {
				String siteid = rs.getString(1);
				sitesToProcessForPMWOGenInstance.add(siteid);
				}
	
			} catch (SQLException e) {
				// On a SQL error the sites read so far are returned, possibly none, and the caller
				// then processes nothing.
				Object[] params = { Integer.valueOf(e.getErrorCode())
				.toString() };
				e.printStackTrace();
			}
			finally {
				// Closes the connection whether or not the query succeeded.
				dbShortcut.close();
			}
				
		return sitesToProcessForPMWOGenInstance;
	}


	/**
	 * returns the name of the action class; which is PMWoGenCronTask
	 */
	@Override
	public String getName() {
		return "PMWoGenCronTask";
	}

	/**
	 * Kept in alphabetical order to match the varname ordering applied in getMaxVar; the POS_
	 * constants index both this array and the returned MAXVARS rows, so adding or reordering names
	 * needs the constants changed together.
	 */
	private static final String[] varNames = { "AUTOPMWOGEN", "WOGENEMAIL",
			"WOGENERATIONDAYS", "WOGENUSEFREQCRITRA", "WOGENWHERECLAUSE" };

	private static final int POS_AUTOPMWOGEN = 0;

	private static final int POS_WOGENEMAIL = 1;

	private static final int POS_WOGENERATIONDAYS = 2;

	private static final int POS_WOGENUSEFREQCRITRA = 3;

	private static final int POS_WOGENWHERECLAUSE = 4;

	/**
	 * this method kicks off actions
	 */
	@Override
	public void cronAction() {
		String filter = "active=1";
		cronAction(filter);
	}

	public void cronAction(String filter) {
		// If start() failed partway, initialized stays false and every run is skipped without
		// message.
		if (!initialized) {
			return;
		}
		
		PMWoGenCronTaskLogger = getCronTaskLogger();
		
		try {
			createLogFile();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		try {
			// With no sites to process nothing is logged beyond the header; the finally block
			// still closes the log.
			if (siteList == null || siteList.isEmpty())
				return;

			boolean autoPMWOGen = false;
			String woGenWhereClause = null;
			boolean useFreqCrit = false;
			int leadTime = 0;

			List<String> varNameList = new ArrayList<String>();

			MboSetRemote maxVarSet = null;

			// The property must exist: a missing value makes equals throw a NullPointerException,
			// which the outer catch reports and which stops every site.
			boolean groupSuccessFailInfo = (MXServer.getMXServer()
					.getProperty("mxe.wogen.FormatCronTaskEmail").equals("1"));

			for (int index = 0; siteList.size() > index; index++) {
				String emailMessage = "";
	
				String site = siteList.get(index);

				Object[] paramsMsg = { site };
				Message msg = Resolver.getResolver().getMessage("pm",
						"WogenMessage");
				
				String hostName = MXServer.getMXServer().getProperty("mxe.hostname");
				String serverName = Resolver.getResolver().getMessage("pmwogencron", "serverPMWOGen").getMessage() + " " +  hostName + "/" + MXServer.getMXServer().getName();

				String startTimeMsg = Resolver.getResolver().getMessage("pmwogencron", "startDateTimePMWOGen").getMessage() + " " + ConversionUtil.dateToString(MXServer.getMXServer().getDate());
				
				System.out.println(msg.getMessage(paramsMsg));
											
				if (maxVarSet != null) {
					maxVarSet.close();
				}
				maxVarSet = getMaxVar(site, varNames); // of MAXVARS
				if (!maxVarSet.isEmpty()) {
					// The positional reads below rely on the set being ordered by varname and
					// holding exactly the five names; the names in varNames are listed
					// alphabetically so index N matches the Nth row. Fewer rows than names means
					// at least one variable is undefined for this site.
					if (!(maxVarSet.count() < varNames.length)) {
	
						autoPMWOGen = MXFormat.stringToBoolean(maxVarSet.getMbo(
								POS_AUTOPMWOGEN).getString("varvalue"));
	
						leadTime = MXFormat.stringToInt(maxVarSet
								.getMbo(POS_WOGENERATIONDAYS).getString(
										"VARVALUE"));
	
						useFreqCrit = MXFormat.stringToBoolean(maxVarSet
								.getMbo(POS_WOGENUSEFREQCRITRA).getString(
										"VARVALUE"));
	
						woGenWhereClause = maxVarSet.getMbo(POS_WOGENWHERECLAUSE)
								.getString("VARVALUE");
	
						if (autoPMWOGen) {
							PMSetRemote pmSet = (PMSetRemote) MXServer.getMXServer()
									.getMboSet("PM", getRunasUserInfo());
							CombineWhereClauses cwc = new CombineWhereClauses();
							// The literal "NULL" is how an empty site where clause is stored in
							// MAXVARS; any other value is added as an extra condition.
							if (!woGenWhereClause.equals("NULL")) {
								cwc.addWhere(woGenWhereClause);
							}
							
							
							cwc.addWhere("siteid=:1");
	
							// Only top-level PMs are selected; generateWork is called on those.
							cwc.addWhere("parent is null");
		
							if (instance_pm_sqlwhere != null && !(instance_pm_sqlwhere.equals("")))
								cwc.addWhere(instance_pm_sqlwhere);
							
							SqlFormat sqf = new SqlFormat(cwc.getWhereClause());
							sqf.setObject(1, "PM", "SITEID", site);
							
							
							String sitePMWhere = sqf.format();
							
							pmSet.setWhere(sitePMWhere);
	
							if (!pmSet.isEmpty()) {
								// DISCARDABLE is set on the outer set before iterating; the outer set
								// is only used to enumerate PMs.
								pmSet.setFlag(MboConstants.DISCARDABLE, true);
								// Walks the set by index until getMbo returns null rather than
								// using a count. Each PM is regenerated through its own single-row
								// set so its warnings can be read and reported on their own.
								for (int i = 0; pmSet.getMbo(i) != null; i++) {
	
									PMSetRemote individualSet = (PMSetRemote) MXServer
											.getMXServer().getMboSet("PM",
													getRunasUserInfo());
									MboRemote pmMbo = pmSet.getMbo(i);
									String pmnum = pmMbo
											.getString("pmnum");
									String siteid = pmMbo
											.getString("siteid");
	
									// The PM number and site are bound as parameters, so values
									// containing quotes cannot alter the where clause.
									SqlFormat sqf2 = new SqlFormat(
											"pmnum = :1 and siteid = :2");
									sqf2.setObject(1, "PM", "pmnum", pmnum);
									sqf2.setObject(2, "PM", "siteid", siteid);
									individualSet.setWhere(sqf2.format());
	
									// call api
	
									individualSet.generateWork(useFreqCrit,
											leadTime, true);
	
									// collect all the errors (outputs)
									if (individualSet.hasWarnings()) {
										if (groupSuccessFailInfo) {
											composeSuccessFailMsg(individualSet,
													site);
										} else {
											String message = composeMsg(
													individualSet, site);
	
											emailMessage = (emailMessage + emailLineBreakType + message);
										}
	
										// In grouped mode composeSuccessFailMsg fills logMessage;
										// in the other mode composeMsg does. Either way it is
										// written and then emptied per PM.
										writeLog(logMessage);
	
										logMessage = "";
	
									}
	
									individualSet.cleanup();
	
								}
	
								if (groupSuccessFailInfo) {
									// errorMsg and warningMsg are fields that accumulate across
									// all PMs of the site; they are only cleared after an email is
									// sent, so a site that produces no email carries its text into
									// the next site.
									if (errorMsg != "") {
										String problemHeader = Resolver.getResolver().getMessage("pmwogencron", "problemsGeneratePMWOGen").getMessage();
										emailMessage = (emailMessage + emailLineBreakType + problemHeader + errorMsg);
									}
	
	
									if (warningMsg != "") {
										String successHeader = Resolver.getResolver().getMessage("pmwogencron", "successGeneratePMWOGen").getMessage();
										
										emailMessage = (emailMessage + emailLineBreakType + successHeader + warningMsg);
	
	
									}

									String endTimeMsg = Resolver.getResolver().getMessage("pmwogencron", "endDateTimePMWOGen").getMessage() + " " +
										ConversionUtil.dateToString(MXServer.getMXServer().getDate());
											

									String cronTaskInfo = Resolver.getResolver().getMessage("pmwogencron", "cronTaskInstancePMWOGen").getMessage() + " " + cronTaskName + "." + cronTaskInstanceName;

									// The header lines are prepended after the body is built so
									// the start time, taken before any PM was processed, still
									// appears first.
									emailMessage = serverName + emailLineBreakType + cronTaskInfo + emailLineBreakType + startTimeMsg + emailMessage;									 

									emailMessage = emailMessage + emailLineBreakType + endTimeMsg;									
									
								} 
	
	
							} 
							else
							{ //no PMs around to process
								if (myLogger.isDebugEnabled()) {
				
									Object[] params = { MXServer.getMXServer().getDate(), site };
									String msgCronPMGenWOResult = Resolver.getResolver().getMessage("pm", "CronPMGenWOResult").getMessage(params);
									String instancename = getCrontaskInstance().getString("instancename");										
									String newLine = linefeed;
									String message = msgCronPMGenWOResult + newLine;
									message += "No PMs found for PMWoGenCronTask Instance " + instancename + " in site " + site + newLine; 
									
									message += "Parameters Used To Determine PMs Processed For PMWoGenCronTask Instance " + instancename + ":";
									if (getParamAsString("siteid") != null && !getParamAsString("siteid").trim().equals(""))
									{
										message += "SITES: " + getParamAsString("siteid") + newLine;
									}
									else
									{
										message += "SITES: ALL" + newLine;
									}

									if (woGenWhereClause != null && !(woGenWhereClause.equals("")))
									{
										message += "SITE-SPECIFIC SQL WHERE (set in Organizations > PM Options and used for all instances): " + woGenWhereClause + newLine;
									}
									else
									{
										message += "No SITE-SPECIFIC SQL WHERE has been set in Organizations > PM Options for this site." + newLine;
									}
									if (getParamAsString("instance_pm_sqlwhere") != null && !getParamAsString("instance_pm_sqlwhere").trim().equals(""))
									{
										message += "INSTANCE-SPECIFIC SQL WHERE for this instance (set using the instance_pm_sqlwhere parameter in Cron Task Setup): " + getParamAsString("instance_pm_sqlwhere") + newLine;
									}
									else
									{
										message += "No INSTANCE-SPECIFIC SQL WHERE is set for this instance (instance_pm_sqlwhere parameter in Cron Task Setup)." + newLine;
									}

									message += "Complete SQL WHERE used for this instance execution: " + sitePMWhere + newLine;
									
									writeLog(message);
									PMWoGenCronTaskLogger.info(message);
								}
				
				
							}
	
							// send email if there are messages specified by
							// multiple warnings / errors
	
							if (emailMessage.length() > 0) {
	
								// When no WOGENEMAIL value is set for the site, notifications go
								// to the system admin address.
								if (maxVarSet.getMbo(POS_WOGENEMAIL).isNull(
										"VARVALUE"))
									notifyEmail = adminEmail;
								else
									notifyEmail = maxVarSet.getMbo(
											POS_WOGENEMAIL).getString("VARVALUE");
	
								writeEmail(emailMessage, site);
	
								// reset
								errorMsg = "";
								warningMsg = "";
							}
	
							// release the PM set before the next site
							pmSet.reset();
	
						}
	
					} 
					
					else {
	
						// collect the names of the missing MAXVARS entries
						for ( int varNamesIndex = 0; varNamesIndex < varNames.length; varNamesIndex++ )
						{
							if ( maxVarSet.getMbo(varNamesIndex) == null )
							{
								varNameList.add(varNames[varNamesIndex]);							
							}
						}
					
						Object[] params = { varNameList.toString() + ", siteid [" + site + "]"};
						maxVarSet.close();
						
						throw new MXApplicationException("system",
								"maxvarnotfound", params);
	
					}
	
				}
	
			}
	
			if (maxVarSet != null) {
				maxVarSet.close();
			}
		} catch (MXException me) {
			me.printStackTrace();
		} catch (RemoteException re) {
			re.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				closeLogFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private MboSetRemote getMaxVar(String site, String[] varNames)
			throws MXException, RemoteException {

		String varwhere = "varname in (";

		boolean firstOne = true;

		for (int i = 0; i < varNames.length; i++) {
			if (!firstOne) {
				varwhere += ",'";
			} else {
				varwhere += "'";
			}
			varwhere += (varNames[i]);

			varwhere += "'";

			firstOne = false;

		}

		varwhere += ")";

		SqlFormat sf = new SqlFormat("siteid = :1 and " + varwhere);

		sf.setObject(1, "MAXVARS", "SITEID", site);

		MboSetRemote vars = MXServer.getMXServer().getMboSet(
				"MAXVARS", this.getRunasUserInfo());

		vars.setWhere(sf.format());

		// Ordering by varname is what lets cronAction read variables by position; removing it
		// breaks the POS_ index mapping.
		vars.setOrderBy("varname");

		return vars;

	}

	private void writeEmail(String message, String site) {
		try {
			Object[] param = {site};
			
			String subject = Resolver.getResolver().getMessage("pm", "GenWOEmailSubject").getMessage(param);


			// no address (no WOGENEMAIL and no mxe.adminEmail): no mail is sent
			if (notifyEmail == null || notifyEmail.trim().equals(""))
				return;
			List<String> emailList = new ArrayList<String>();
			// notifyEmail is a comma-separated list; each token is sent unchanged, so spaces after
			// commas stay in the address.
			StringTokenizer st = new StringTokenizer(notifyEmail, ",");
			while (st.hasMoreTokens()) {
				String email = st.nextToken();
				emailList.add(email);
			}
			
			String[] emails = emailList.toArray(new String[0]);
			MXServer.sendEMail(emails, adminEmail, subject, message);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private String logMessage = "";

	private String errorMsg = "";

	private String warningMsg = "";

	private void composeSuccessFailMsg(MboSetRemote set, String site)
			throws MXException, RemoteException {
		Object[] param = { MXServer.getMXServer().getDate(), site };
		String logMsgHeader = Resolver.getResolver().getMessage("pm", "CronPMGenWOResult").getMessage(param);

		//Check information exist in warnings vector...
		if (set != null) {
			if (set.hasWarnings()) {

				// get an array of warnings:
				Exception[] exs = set.getWarnings();

				// iterate the collection and process each message.
				for (int i = 0; i < exs.length; i++) {
					String message = exs[i].getMessage();
					// decompose the message and get prefix - eam0330
					String msgID = getMsgID(message);
					String newLogMessage = logMsgHeader + linefeed + message;
					// An ID ending in "E" is filed as an error; every other message, including
					// informational ones, goes into the success/warning group.
					if (msgID.endsWith("E")) {
						errorMsg = errorMsg + emailLineBreakType + message;
						if (PMWoGenCronTaskLogger.isErrorEnabled()) {
							PMWoGenCronTaskLogger.error(newLogMessage);
						}

					} else {
						warningMsg = warningMsg + emailLineBreakType + message;
						if (PMWoGenCronTaskLogger.isWarnEnabled()) {
							PMWoGenCronTaskLogger.warn(newLogMessage);
						}
					}
						
					if (logMessage != null && logMessage.length() == 0) {
						logMessage = (logMessage + newLogMessage);
					} else {
						logMessage = (logMessage + linefeed + newLogMessage);
					}

				}

			}

		}

		
	}

	private String getMsgID(String message) throws MXException, RemoteException {
		
		String key  = "";
		
		int sepSign = message.indexOf('-');
		// Takes the text before the first '-' minus one more character, so for "BMXAA1234E - text"
		// the ID is "BMXAA1234E". A message with no '-' before its second character gives an
		// empty ID.
		if (sepSign < 1) {
			return key;
		}
		key = message.substring(0, sepSign - 1);
		
		return key;
	}
	/**
	 * Composes the email message for failure to generate the wo for pm
	 */
	private String composeMsg(MboSetRemote set, String site)
			throws MXException, RemoteException {

		Object[] param = { MXServer.getMXServer().getDate(), site };
		String msg = Resolver.getResolver().getMessage("pm", "CronPMGenWOResult").getMessage(param);

		
		String logMsgHeader = Resolver.getResolver().getMessage("pm", "CronPMGenWOResult").getMessage(param);

		//Check information exist in warnings vector...
		if (set != null) {

			if (set.hasWarnings()) {

				// get an array of warnings:
				Exception[] exs = set.getWarnings();

				// iterate the collection and process each message.
				for (int i = 0; i < exs.length; i++) {
					String message = exs[i].getMessage();
					// decompose the message and get prefix - eam0330
						
					String msgID = getMsgID(message);
					String newLogMessage = logMsgHeader + linefeed + message;
					
					msg = msg + emailLineBreakType + message; // add another
																// block

					if (logMessage != null && logMessage.length() == 0) {
						logMessage = (logMessage + logMsgHeader + linefeed + message);
					} else {
						logMessage = (logMessage + linefeed + logMsgHeader
								+ linefeed + message);
					}

					if (msgID.endsWith("E")) {
						if (PMWoGenCronTaskLogger.isErrorEnabled()) {
							PMWoGenCronTaskLogger.error(newLogMessage);
						}
					} else {
						if (PMWoGenCronTaskLogger.isWarnEnabled()) {
							PMWoGenCronTaskLogger.warn(newLogMessage);
						}
					}
				}

			}

		}
		
		return msg;

	}

	/** logs */

	public String getLogFilePath() {
		return logFilePath;
	}

	/**
	 * local writer for log
	 */
	PrintStream logWriter = null;

	/**
	 * use system out as the log writer
	 */
	boolean isSystem = true;

	MXLogger myLogger = MXLoggerFactory.getLogger("maximo.application.PM");

	private void createLogFile() throws Exception {

		String msg = Resolver.getResolver().getMessage("pmwogencron", "header").getMessage() + " " +
				MXServer.getMXServer().getDate();
		
		if (logFilePath != null) {

			// "stdout" and "stderr" reuse the console streams, which must never be closed;
			// "cronlogger" leaves logWriter unset so only the cron logger receives output.
			if (logFilePath.equalsIgnoreCase("stdout")) {

				logWriter = System.out;

			} else if (logFilePath.equalsIgnoreCase("stderr")) {

				logWriter = System.err;

			} else if (!logFilePath.equalsIgnoreCase("cronlogger")) // any other
																	// value is
																	// a file
																	// path
			{

				// Once set to false this never returns to true, so a later switch to stdout would
				// close System.out.
				isSystem = false;

				// append to the log file so earlier entries are kept
				logWriter = new PrintStream(new FileOutputStream(logFilePath,
						true));

				if (myLogger.isDebugEnabled()) {

					myLogger.debug("preparelogfile" + logWriter);

				}

			}

		}

		if (logWriter != null) {

			logWriter.println(msg);

		}

		if (PMWoGenCronTaskLogger.isInfoEnabled())
			PMWoGenCronTaskLogger.info(msg);

	}

	private void closeLogFile() throws Exception {

		if (logWriter == null) {
			return;
		}

		logWriter.println("");

		logWriter.flush();

		// System streams are flushed but left open.
		if (!isSystem) {
			// and close it only if it not system.out
			logWriter.close();
		}

	}

	private void writeLog(String msg) throws Exception {

		if (logWriter == null) {
			return;
		}

		logWriter.println(msg);

		logWriter.flush();

	}

	@Override
	public CrontaskParamInfo[] getParameters() throws MXException,
			RemoteException {

		try {

			String[] names = new String[] { "logfile", "siteid", "instance_pm_sqlwhere" };
			// Matches the fallback path used in readConfig when no log file is configured.
			String[] defs = new String[] { "c:\\temp\\PMwogenCron.log", null, null };
			String[][] descriptions = new String[][] {
					{ "pmwogencron", "CronParamLogFile" }, { "pmwogencron", "CronParamSite" }, { "pmwogencron", "CronParamSQLFilter" } };

			CrontaskParamInfo[] ret = new CrontaskParamInfo[names.length];
			for (int i = 0; i < names.length; i++) {
				ret[i] = new CrontaskParamInfo();
				ret[i].setName(names[i]);
				ret[i].setDefault(defs[i]);
				ret[i].setDescription(descriptions[i][0], descriptions[i][1]);
			}

			return ret;

		} catch (Exception e) {

			if (PMWoGenCronTaskLogger.isErrorEnabled())
				PMWoGenCronTaskLogger.error(e);

			// A null result means parameter metadata could not be built.
			return null;
		}

	}
}
