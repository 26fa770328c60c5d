package psdi.util.logging;

import com.ibm.tivoli.maximo.log.MaxLoggerContext;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXProperties;
import psdi.util.Resolver;

/**
 * Adapts the MXLogger calls onto a log4j 1.x style Logger; when thread logging covers this logger
 * name, output goes to the console or to the thread appender instead of the normal level check.
 */
public class Log4jLogger implements MXLogger {

	/**
	 * Passed as the caller class name so log4j skips this wrapper when it works out the calling
	 * location.
	 */
	private static final String FQCN = Log4jLogger.class.getName();
	private Logger logger = null;
	private String loggerName = null;
	private String podName = null;
	private ResourceBundle loggerResourceBundle = null;

	/**
	 * The logger is resolved at construction, which may query the maxlogger table; the host name
	 * is captured only when BOTC is installed and stays null if lookup fails.
	 */
	public Log4jLogger(final String name) {
		this.loggerName = name;
		logger = getLogger();
		if (MXServer.isBotcInstalled()) {
			try {
				podName = InetAddress.getLocalHost().getHostName().trim();
			} catch (UnknownHostException e) {
			}
		}
	}

	/**
	 * Unlike the other constructor, podName is never set here, so inline thread messages fall back
	 * to the server name.
	 */
	public Log4jLogger(final String name, final ResourceBundle resourceBundle) {
		this.loggerName = name;
		this.loggerResourceBundle = resourceBundle;
		getLogger();
	}

	public void debug(Object message) {
		// A Throwable passed as the message is logged with its own message text and its stack
		// trace.
		if (message instanceof Throwable) {
			Throwable t = (Throwable) message;
			debug(t.getMessage(), t);
		} else {
			// Thread logging takes over only when the current context lists this logger name;
			// otherwise the normal level check applies.
			if (isLogForThread()) {

				// suppress the debug logging if threadlogging at info
				if (isThreadLogAtInfo()) {
					return;
				}

				if (isInlineThreadLog()) {
					message = buildThreadLogInlineMessage(message);
					logSystemOut(message.toString());
				} else {
					/*
					 * Add the console appender if needed and set the logger level to debug before we log
					 * the message so we can see the messages in the console appender
					 */
					addThreadAppender();
					logDisregardLevel(message.toString(), Level.DEBUG);
				}

			} else {
				// Level DEBUG goes through the configured logger level, so the message may be
				// dropped.
				getLogger().log(FQCN, org.apache.log4j.Level.DEBUG, message, null);
			}
		}
	}

	public void debug(Object message, Throwable t) {

		if (isLogForThread()) {

			// suppress the debug logging if threadlogging at info
			if (isThreadLogAtInfo()) {
				return;
			}

			if (isInlineThreadLog()) {
				message = buildThreadLogInlineMessage(message);
				logSystemErr(message, t);
			} else {
				/*
				 * Add the console appender if needed and set the logger level to debug before we log
				 * the message so we can see the messages in the console appender
				 */
				addThreadAppender();
				logDisregardLevel(message, t, Level.DEBUG);
			}

		} else {
			getLogger().log(FQCN, org.apache.log4j.Level.DEBUG, message, t);
		}
	}

	public void info(Object message) {
		if (message instanceof Throwable) {
			Throwable t = (Throwable) message;
			info(t.getMessage(), t);
		} else {
			if (isLogForThread()) {
				if (isInlineThreadLog()) {
					message = buildThreadLogInlineMessage(message);
					logSystemOut(message.toString());
				} else {
					/*
					 * Add the console appender if needed and set the logger level to info before we log
					 * the message so we can see the messages in the console appender
					 */
					addThreadAppender();
					logDisregardLevel(message.toString(), Level.INFO);
				}

			} else {
				getLogger().log(FQCN, org.apache.log4j.Level.INFO, message, null);
			}
		}
	}

	private boolean isInlineThreadLog() {
		return MXServer.isInlineThreadLog();
	}

	/*
	 * If this log is an immediate child of root and a thread log (meaning it has a thread appender)
	 * and the thread appender is not yet attached to this logger
	 * then add the appender to the logger
	 */
	private void addThreadAppender() {
		// The appender is attached only once per logger, and only to loggers whose name has
		// exactly one period, so descendants reach it through additivity rather than duplicating
		// output.
		Appender threadAppender = MaxLoggerContext.getCurrentContext().getAppender();
		if (threadAppender != null) {
			if (getAppender(threadAppender.getName()) == null) {
				if (isRootDirectChild()) {
					addAppender(threadAppender);

					/*
					 * Register the logger
					 */
					MaxLoggerContext.getCurrentContext().registerLogger(this);
				}
			}
		}
	}

	/*
	 * Return true is this logger is a direct child of root
	 * Determined based on whether or not the logger name has a single period in it
	 */
	private boolean isRootDirectChild() {
		// Counts periods: "maximo.sql" gives 1 and qualifies, "maximo.sql.WORKORDER" gives 2 and
		// does not.
		int counter = 0;
		for (int i = 0; i < loggerName.length(); i++) {
			if (loggerName.charAt(i) == '.')
				counter++;
		}
		// A name with no period returns false, so such loggers never get the thread appender.
		return (counter == 1);
	}

	private boolean isLogForThread() {
		if (MaxLoggerContext.isThreadLoggingOn()) {
			return MaxLoggerContext.getCurrentContext().hasLogger(loggerName);
		}
		return false;
	}

	private boolean isThreadLogAtInfo() {
		if (MaxLoggerContext.isThreadLoggingOn()) {
			return MaxLoggerContext.getCurrentContext().isLoggerAtInfo(loggerName);
		}
		return false;
	}

	public void info(Object message, Throwable t) {
		if (isLogForThread()) {

			if (isInlineThreadLog()) {
				message = buildThreadLogInlineMessage(message);
				logSystemOut(message.toString());
			} else {
				/*
				 * Add the console appender if needed and set the logger level to info before we log
				 * the message so we can see the messages in the console appender
				 */
				addThreadAppender();
				logDisregardLevel(message, t, Level.INFO);
			}

		} else {
			getLogger().log(FQCN, org.apache.log4j.Level.INFO, message, t);
		}
	}

	public void warn(Object message) {
		if (message instanceof Throwable) {
			Throwable t = (Throwable) message;
			warn(t.getMessage(), t);
		} else {
			if (isLogForThread()) {
				if (isInlineThreadLog()) {
					message = buildThreadLogInlineMessage(message);
					logSystemOut(message.toString());
				} else {
					/*
					 * Add the console appender if needed and set the logger level to warn before we log
					 * the message so we can see the messages in the console appender
					 */
					addThreadAppender();
					logDisregardLevel(message.toString(), Level.WARN);
				}

			} else {
				getLogger().log(FQCN, org.apache.log4j.Level.WARN, message, null);
			}
		}
	}

	public void warn(Object message, Throwable t) {
		if (isLogForThread()) {
			if (isInlineThreadLog()) {
				message = buildThreadLogInlineMessage(message);
				logSystemErr(message, t);
			} else {
				/*
				 * Add the console appender if needed and set the logger level to warn before we log
				 * the message so we can see the messages in the console appender
				 */
				addThreadAppender();
				logDisregardLevel(message, t, Level.WARN);
			}
		} else {
			getLogger().log(FQCN, org.apache.log4j.Level.WARN, message, t);
		}
	}

	public void error(Object message) {
		if (message instanceof Throwable) {
			Throwable t = (Throwable) message;
			error(t.getMessage(), t);
		} else {
			if (isLogForThread()) {
				if (isInlineThreadLog()) {
					message = buildThreadLogInlineMessage(message);
					logSystemOut(message.toString());
				} else {
					/*
					 * Add the console appender if needed and set the logger level to error before we log
					 * the message so we can see the messages in the console appender
					 */
					addThreadAppender();
					logDisregardLevel(message.toString(), Level.ERROR);
				}

			} else {
				getLogger().log(FQCN, org.apache.log4j.Level.ERROR, message, null);
			}
		}
	}

	public void error(Object message, Throwable t) {

		/*
		 * The purpose of the System.out.printline statement is so that if
		 * someone is calling the logger with a null or empty string
		 * it should print out to the console so that the logger that is 
		 * being called can be found in the code and fixed.
		 */
		if ((message == null) || ((message instanceof String) && (((String) message).equals("")))) {
			// Fires before the normal logging path, so a null or empty message is still logged
			// afterward as well.
			System.out.println("&&& empty error");
			new Exception().printStackTrace();
		}

		if (isLogForThread()) {
			if (isInlineThreadLog()) {
				message = buildThreadLogInlineMessage(message);
				logSystemErr(message, t);
			} else {
				/*
				 * Add the console appender if needed and set the logger level to error before we log
				 * the message so we can see the messages in the console appender
				 */
				addThreadAppender();
				logDisregardLevel(message, t, Level.ERROR);
			}
		} else {
			getLogger().log(FQCN, org.apache.log4j.Level.ERROR, message, t);
		}
	}

	public void fatal(Object message) {
		if (message instanceof Throwable) {
			Throwable t = (Throwable) message;
			fatal(t.getMessage(), t);
		} else {
			if (isLogForThread()) {
				if (isInlineThreadLog()) {
					message = buildThreadLogInlineMessage(message);
					logSystemOut(message.toString());
				} else {
					/*
					 * Add the console appender if needed and set the logger level to fatal before we log
					 * the message so we can see the messages in the console appender
					 */
					addThreadAppender();
					logDisregardLevel(message.toString(), Level.FATAL);
				}

			} else {
				getLogger().log(FQCN, org.apache.log4j.Level.FATAL, message, null);
			}
		}
	}

	private String buildThreadLogInlineMessage(Object message) {
		// Example output: "05 Mar 2024 10:15:30:123 <cid>
		// ThreadLog-<tenant>-<server>-<contextId>::text", with the tenant and server parts present
		// only when enabled.
		String pattern = "dd MMM yyyy HH:mm:ss:SSS";
		// A new formatter per call because SimpleDateFormat is not thread safe.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		String date = simpleDateFormat.format(new Date());
		String cid = MXCorrelator.getId();

		StringBuilder strb = new StringBuilder();
		strb.append(date);
		strb.append(" ");
		strb.append(cid);
		strb.append(" ");
		strb.append("ThreadLog-");
		if (MXServer.isMTEnabled()) {
			strb.append(MXServer.getTenantContext());
			strb.append("-");
		}

		if (MXServer.isBotcInstalled()) {
			String server = podName;
			try {
				// A pod name captured at construction wins over the server name.
				server = (podName == null) ? MXServer.getMXServer().getName() : podName;
			} catch (RemoteException e) {
				// server remains set to pod name
				e.printStackTrace();
			}
			strb.append(server);
			strb.append("-");
		}

		strb.append(MaxLoggerContext.getCurrentContext().getContextId());
		strb.append("::");
		strb.append(message);
		return strb.toString();
	}

	public void fatal(Object message, Throwable t) {
		if (isLogForThread()) {
			if (isInlineThreadLog()) {
				message = buildThreadLogInlineMessage(message);
				logSystemErr(message, t);
			} else {
				/*
				 * Add the console appender if needed and set the logger level to fatal before we log
				 * the message so we can see the messages in the console appender
				 */
				addThreadAppender();
				logDisregardLevel(message, t, Level.FATAL);
			}
		} else {
			getLogger().log(FQCN, org.apache.log4j.Level.FATAL, message, t);
		}
	}

	public boolean isDebugEnabled() {
		// Any active thread logging reports debug as enabled unless this logger is held at info,
		// so callers build debug messages that may go to the thread context.
		if (MaxLoggerContext.isThreadLoggingOn() && !isThreadLogAtInfo()) {
			return true;
		}
		return getLogger().isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return getLogger().isEnabledFor(org.apache.log4j.Level.ERROR);
	}

	public boolean isFatalEnabled() {
		return getLogger().isEnabledFor(org.apache.log4j.Level.FATAL);
	}

	public boolean isInfoEnabled() {
		if (MaxLoggerContext.isThreadLoggingOn()) {
			return true;
		}
		return getLogger().isInfoEnabled();
	}

	public boolean isTraceEnabled() {
		if (MaxLoggerContext.isThreadLoggingOn()) {
			return true;
		}
		return getLogger().isDebugEnabled();
	}

	public boolean isWarnEnabled() {
		if (MaxLoggerContext.isThreadLoggingOn()) {
			return true;
		}
		return getLogger().isEnabledFor(org.apache.log4j.Level.WARN);
	}

	private Logger getLogger() {
		// Cached after the first call, so database logger settings are read only once per
		// instance.
		if (logger != null) {
			return logger;
		}

		try {
			if (MXLoggerFactory.getFactory() != null) {
				// Database settings are loaded first so the log4j configuration holds this name
				// before the logger is fetched; a failure is printed and the default logger is
				// still returned.
				loadLoggerFromDB(loggerName);
			}
		} catch (MXException e) {
			e.printStackTrace();
		}

		logger = Logger.getLogger(loggerName);
		if (loggerResourceBundle != null)
			logger.setResourceBundle(this.loggerResourceBundle);
		return logger;
	}

	public void loadLoggerFromDB(String logName) throws MXException {
		ResultSet rs = null;
		Statement stmt = null;
		Connection conn = null;
		ConnectionKey sKey = null;
		try {
			DBManager dbMgr = MXServer.getMXServer().getDBManager();
			if (dbMgr != null) {
				sKey = MXServer.getMXServer().getDBManager().getSystemConnectionKey();

				conn = MXServer.getMXServer().getDBManager().getConnection(sKey);
				stmt = conn.createStatement();
				String serverName = MXServer.getMXServer().getName();

				LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
				Configuration logConfig = logContext.getConfiguration();
				String sql = "select * from maxlogger where logkey=? and active=1";

				// Scroll-insensitive so last() and getRow() can count the rows before reading the
				// current row.
				PreparedStatement prepStmt = conn.prepareStatement(sql, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
						java.sql.ResultSet.CONCUR_READ_ONLY);
				prepStmt.setString(1, "log4j.logger." + logName);
				rs = prepStmt.executeQuery();
				int size = 0;
				if (rs != null) {
					// After last() the cursor sits on the final row, and that row's columns are
					// read below.
					rs.last();
					size = rs.getRow();
				}
				if (size > 0) {
					if (rs.getBoolean("active")) {
						String key = rs.getString("logkey");
						// Strips the "log4j.logger." prefix to get the plain logger name, e.g.
						// "log4j.logger.maximo.sql" becomes "maximo.sql".
						key = key.substring("log4j.logger.".length());
						String loglevel = rs.getString("loglevel");
						String appenders = rs.getString("appenders");
						LoggerConfig loggerConfig = new LoggerConfig(key,
								org.apache.logging.log4j.Level.getLevel(loglevel), true);
						logConfig.addLogger(key, loggerConfig);
						logContext.updateLoggers();
						org.apache.logging.log4j.core.Logger newLogger = (org.apache.logging.log4j.core.Logger) LogManager
								.getLogger(key);
						if (appenders != null) {
							ResultSet rsAppender = null;
							Statement stmtAppender = null;
							stmtAppender = conn.createStatement();
							// Appenders are comma separated names; each one must exist in
							// maxlogappender and is looked up in the configuration under the
							// server name prefix, e.g. server "MXServer" with "Console" gives
							// "MXServerConsole".
							String[] appenderArray = appenders.split(",");
							int numOfAppenders = appenderArray.length;
							for (int i = 0; i < numOfAppenders; i++) {
								String thisAppender = appenderArray[i];
								String sqlAppender = "select * from maxlogappender where appender=?";

								PreparedStatement prepStmt1 = conn.prepareStatement(sqlAppender);
								prepStmt1.setString(1, thisAppender);
								rsAppender = prepStmt1.executeQuery();
								if (rsAppender.next())
									newLogger.addAppender(logConfig.getAppender(serverName + thisAppender));
								rsAppender.close();
								stmtAppender.close();
							}
						}
					}
				} else {
					// With no active row the logger is registered at INFO under the full prefixed
					// key, not the plain logger name.
					String key = "log4j.logger." + logName;
					LoggerConfig loggerConfig = new LoggerConfig(key,
							org.apache.logging.log4j.Level.getLevel("INFO"), true);
					logConfig.addLogger(key, loggerConfig);
					logContext.updateLoggers();
					org.apache.logging.log4j.core.Logger logger = (org.apache.logging.log4j.core.Logger) LogManager
							.getLogger(key);

				}
				logContext.updateLoggers();
				if (rs != null)
					rs.close();
			}
		} catch (Exception ex) {
			throw new MXApplicationException("logging", "FailedToLoadDBProps", ex);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					// The pooled connection is released through the key before the connection
					// itself is closed; close errors are ignored.
					MXServer.getMXServer().getDBManager().freeConnection(sKey);
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private static String getLogFilePath() throws MXException {
		try {
			String defaultFolder = "";

			if (MXServer.getMXServer().getName() == null) {
				Properties prop = null;
				URL u = MXServer.getMXServer().getClass().getResource("/maximo.properties");
				prop = MXProperties.loadProperties(u.openStream(), false);
				defaultFolder = prop.getProperty("mxe.logging.rootfolder");
			} else {
				defaultFolder = MXServer.getMXServer().getProperty("mxe.logging.rootfolder");
			}

			return defaultFolder;
		} catch (Exception ex) {
			throw new MXApplicationException("logging", "FailedToLoadDBProps", ex);
		}
	}

	public void setLevel(org.apache.log4j.Level level) {
		getLogger().setLevel(level);
	}

	public org.apache.log4j.Level getLevel() {
		return getLogger().getLevel();
	}

	public void logDisregardLevel(String msgGroup, String msgKey, Object[] params) {
		Level logLevel = getLogger().getLevel();
		// Temporarily forces INFO so the resolved message is written whatever the configured
		// level, then restores it.
		getLogger().setLevel(Level.INFO);
		getLogger().info(Resolver.getResolver().getMessage(msgGroup, msgKey).getMessage(params));
		getLogger().setLevel(logLevel);
	}

	private void logSystemOut(String msg) {
		System.out.println(msg);
	}

	private void logSystemErr(Object msg, Throwable t) {
		System.out.println(msg);
		// Only the message goes to System.out; the trace goes to System.err through
		// printStackTrace.
		t.printStackTrace();
	}

	/**
	 * Synchronized so concurrent calls on this instance cannot interleave the set and restore
	 * steps and leave the logger at the wrong level.
	 */
	private synchronized void logDisregardLevel(String msg, Level level) {
		Level logLevel = getLogger().getLevel();
		getLogger().setLevel(level);
		getLogger().log(FQCN, level, msg, null);
		getLogger().setLevel(logLevel);
	}

	private synchronized void logDisregardLevel(Object message, Throwable t, Level level) {
		Level logLevel = getLogger().getLevel();
		getLogger().setLevel(level);
		getLogger().log(FQCN, level, message, t);
		getLogger().setLevel(logLevel);
	}

	public void addAppender(Appender newAppender) {
		// The name is fetched through log4j 2 so the appender attaches to the core logger, and
		// updateLoggers applies the change.
		String loggerName = getLogger().getName();
		org.apache.logging.log4j.core.Logger newLogger = (org.apache.logging.log4j.core.Logger) LogManager
				.getLogger(loggerName);
		newLogger.addAppender(newAppender);
		newLogger.getContext().updateLoggers();
	}

	public void removeAppender(String name) {
		getLogger().removeAppender(name);

	}

	public org.apache.log4j.Appender getAppender(String name) {
		return getLogger().getAppender(name);
	}

}
