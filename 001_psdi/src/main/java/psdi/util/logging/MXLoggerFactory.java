/*
 * Builds and caches named MXLogger wrappers, and configures Log4j appenders and loggers while the
 * program runs. getFactory and getDBManageFactory create the shared factory under syncObject. When
 * the server has no name yet, they first install a console-only bootstrap configuration.
 * loadSettingsFromDB reads the maxlogappender and maxlogger tables, rebuilds the live Log4j
 * configuration from them, and returns the same settings as log4j-style properties.
 * loadLoggingSettings and getDefaultLogSettings prefer a logging.properties resource unless a
 * server property turns it off. The static loggers table is shared state: it is cleared on every
 * database reload and consulted by isLogger.
 */
package psdi.util.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.OnStartupTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;
import org.apache.logging.log4j.core.layout.PatternLayout;

import psdi.mbo.MaximoCache;
import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXProperties;

/**
 * Instances are only created inside this class; the static logFactory holds the one handed out to
 * callers, while the instance methods serve the cache interface.
 */
public class MXLoggerFactory implements FixedLoggerNames, MaximoCache
{
	/**
	 * Null until the first getFactory or getDBManageFactory call, and replaced by propertyChanged.
	 */
	private static MXLoggerFactory logFactory = null;

	/**
	 * Lock for creating logFactory and for the whole database reload, so two reloads cannot
	 * interleave their Log4j changes.
	 */
	private static Object syncObject = new Object();

	/**
	 * Set when a factory was created while the server had no name; startup calls to
	 * loadLoggingSettings and loadSettingsFromDB return null unless this is true.
	 */
	private static boolean bootstrapped = false;

	private MXLoggerFactory()
	{
		// Blank
	}

	/**
	 * Wrappers by logger name, filled by getLoggerInstance and addLogger and emptied at the start
	 * of every database reload, so later lookups build fresh wrappers.
	 */
	private static Hashtable<String, Log4jLogger> loggers = new Hashtable<String, Log4jLogger>();

	/**
	 * Same creation steps as getFactory, but its bootstrap only registers a console appender with
	 * a bare %m%n layout and attaches it to no logger.
	 */
	public static MXLoggerFactory getDBManageFactory()
	{
		if (logFactory == null)
		{
			boolean needBootStrap = false;
			// Any failure to reach the server is only printed; needBootStrap then stays false and
			// no bootstrap configuration is applied.
			try
			{
				if (MXServer.getMXServer().getName() == null)
					needBootStrap = true;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			synchronized (syncObject)
			{
				
				// Rechecked under the lock because another thread may have created the factory
				// between the unlocked null test and acquiring syncObject.
				if (logFactory != null)
				{
					return logFactory;
				}

				Properties logProperties = null;
				
				if (needBootStrap )
				{
					// Marks that a bootstrap configuration exists, which lets later startup-time
					// loads proceed instead of returning null.
					bootstrapped = true;
					loadBootstrapLoggingForTools();
				}

				logFactory = new MXLoggerFactory();
				return logFactory;
			}
		}
		return logFactory;
	}
	
	public static MXLoggerFactory getFactory()
	{
		if (logFactory == null)
		{
			boolean needBootStrap = false;
			try
			{
				if (MXServer.getMXServer().getName() == null)
					needBootStrap = true;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			synchronized (syncObject)
			{
				
				if (logFactory != null)
				{
					return logFactory;
				}

				Properties logProperties = null;
				
				if (needBootStrap )
				{
					bootstrapped = true;
					// Bootstrap at ERROR: the root logger prints timestamp, level and short logger
					// name to the console, and the logger named maximo prints at INFO.
					logProperties = loadBootstrapLoggingProps("ERROR");
				}

				logFactory = new MXLoggerFactory();
				return logFactory;
			}
		}
		return logFactory;
	}

	/**
	 * Swaps in a new instance without taking syncObject and without touching the loggers table, so
	 * cached wrappers survive.
	 */
	public static void propertyChanged()
	{
		logFactory = null;
		logFactory = new MXLoggerFactory();
	}

	/**
	 * Returns the cached wrapper or creates and stores one; Hashtable rejects null, so a null name
	 * throws NullPointerException.
	 */
	private MXLogger getLoggerInstance(String name)
	{
		Object obj = null;
		obj = loggers.get(name);

		if (obj != null)
		{
			return (MXLogger) obj;
		}

		Log4jLogger logger = new Log4jLogger(name);
		loggers.put(name, logger);

		obj = logger;

		return (MXLogger) obj;
	}

	/**
	 * Returns the logger for the given key, creating it if needed.
	 * 
	 * @param key
	 * @return the logger, or null if no factory is available
	 */
	public static MXLogger getLogger(String key)
	{
		// Once the factory exists, each getFactory call returns it straight from the unlocked fast
		// path.
		if (getFactory() == null)
		{
			return null;
		}
		
		return getFactory().getLoggerInstance(key);
	}

	/**
	 * Loads the logging settings from logging.properties or, failing that, from the database.
	 * 
	 * @param startup
	 *            Is the server starting up
	 * @return Properties the properties used to configure log4j
	 * @throws MXException
	 *             if anything goes wrong loading the properties
	 */
	public static Properties loadLoggingSettings(boolean startup) throws MXException
	{
		boolean disableLoggingPropFile = false;
		
		try
		{
			// A null property or an unavailable server throws into the empty catch and leaves the
			// flag false, so the file is tried.
			disableLoggingPropFile = MXServer.getMXServer().getProperty("mxe.logging.disableLoggingPropFile").equals("1");
		}
		catch(Exception e)
		{
			
		}
		// During startup, unless a bootstrap configuration was installed, nothing is loaded and
		// the caller gets null.
		if (!bootstrapped && startup)
		{
			return null;
		}
		if (disableLoggingPropFile)
		{
			// Loaded as a non-startup call, so the startup guard inside loadSettingsFromDB cannot
			// skip it.
			return loadSettingsFromDB(false);
		}
		Properties properties = new Properties();
		Class c = new MXLoggerFactory().getClass();
		// The leading slash resolves logging.properties from the classpath root rather than from
		// this class's package.
		InputStream is = c.getResourceAsStream("/logging.properties");
		if (is != null)
		{
			// We want to set this only if log configuration is to be used from
			// file(logging.properties)
			LoggingService.setReadFromFile(true);
			properties = new Properties();
			try
			{
				properties.load(is);
				return properties;
			}
			catch (IOException e)
			{
				// On an IOException the file is abandoned and control falls through to the
				// database load.
				e.printStackTrace();
			}
		}
		// Reached when there is no file or it failed to load; an unbootstrapped startup already
		// returned above, so only a bootstrapped startup or a normal call gets here.
		return loadSettingsFromDB(startup);
	}

	/**
	 * Unlike loadLoggingSettings it never falls back to the database: the result is null when the
	 * file is disabled or absent, and possibly partial if reading fails.
	 */
	public static Properties getDefaultLogSettings()
	{
		boolean disableLoggingPropFile = false;
		
		try
		{
			disableLoggingPropFile = MXServer.getMXServer().getProperty("mxe.logging.disableLoggingPropFile").equals("1");
			
			if(disableLoggingPropFile)
				// Settings are read from the database (MAXLOGGER) instead
				return null;

		}
		catch(Throwable t)
		{
			// Server not initialized; ignore
		}
		
		Properties properties = null;
		Class c = new MXLoggerFactory().getClass();

		InputStream is = c.getResourceAsStream("/logging.properties");
		if (is != null)
		{
			// We want to set this only if user wants to configure
			// the logging from file(logging.properties)
			LoggingService.setReadFromFile(true);
			properties = new Properties();
			try
			{
				properties.load(is);

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return properties;
	}

	/**
	 * Without a server name, rootfolder comes straight from maximo.properties on the classpath;
	 * otherwise it comes from the running server. Properties.getProperty gives null for an absent
	 * key, and any failure, including a missing resource, becomes FailedToLoadDBProps.
	 */
	private static String getLogFilePath() throws MXException
	{
		try
		{
			
			String defaultFolder = "";
			if (MXServer.getMXServer().getName() == null)
			{
					URL url = MXServer.getMXServer().getClass().getResource("/maximo.properties");
					Properties prop = MXProperties.loadProperties(url.openStream(), false);
					defaultFolder = prop.getProperty("mxe.logging.rootfolder");
			}
			else
			{
					defaultFolder = MXServer.getMXServer().getProperty("mxe.logging.rootfolder");
			}
			return defaultFolder;
		}
		catch (Exception e)
		{
			throw new MXApplicationException("logging", "FailedToLoadDBProps", e);
		}
	}
	
	public static Properties loadSettingsFromDB(boolean startup) throws MXException
	{	
		if (!bootstrapped && startup)
		{
			return null;
		}
		// Cleared before syncObject is taken, so a getLogger call during the reload creates and
		// caches a new wrapper.
		resetLoggers();
		ResultSet rs= null; 
		Statement stmt =null;
		
		Properties properties = new Properties();
		Connection conn = null;
		ConnectionKey sKey = null; 
		// applySettings already holds this lock when it calls in; Java monitors are reentrant, so
		// that nesting does not block.
		synchronized(syncObject)
		{
		try 
		{
			
			// The key is kept so the finally block can hand the connection back to the DB manager.
			sKey = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
			conn = MXServer.getMXServer().getDBManager().getConnection(sKey);
			stmt = conn.createStatement();
			
			// Register the custom logging plugins
			PluginManager.addPackage("psdi.util.logging.plugins");
			
			// reconfigure rebuilds the configuration from its source, dropping appenders and
			// loggers added by earlier reloads, so each run starts clean before adding the
			// table-driven ones.
			LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
			logContext.reconfigure();
			Configuration logConfig = logContext.getConfiguration();		
			
			String serverName = MXServer.getMXServer().getName();
			String sql="select * from maxlogappender";
			rs = stmt.executeQuery(sql);
			int numberOfQs =0;
			while (rs.next())
			{
				// Create an appender for each row of maxlogappender
				String appenderName = serverName + rs.getString("appender");		// Prefixed with the server name so servers don't share an appender
				
				String appenderImpl = rs.getString("appenderimpl");
				// The returned properties use the raw table name, while the live appender uses the
				// server-prefixed name.
				properties.setProperty("log4j.appender." + rs.getString("appender"), appenderImpl);
				String convPattern = rs.getString("convPattern");
				// An empty pattern falls back to message plus newline; a null pattern throws, and
				// the reload ends as FailedToLoadDBProps.
				if(!convPattern.isEmpty())
				{
					// Rows are counted, not occurrences; any count above zero turns correlation on
					// once all appenders are built.
					if(convPattern.contains("%q"))
						numberOfQs++;
				}
				else
					convPattern="%m%n";
				// for file appender-use- filesize,backupindex-if available
				if(appenderImpl.equals("org.apache.log4j.ConsoleAppender"))
				{
					// Console rows are matched by the older class name and rebuilt as a
					// ConsoleAppender on the root logger; every console row also resets the root
					// level to INFO.
					PatternLayout layout = PatternLayout.newBuilder().withPattern(convPattern).withCharset(Charset.defaultCharset()).build();
				    Appender consoleAppender = ConsoleAppender.newBuilder().setName(appenderName).setLayout(layout).setConfiguration(logConfig).build();
					consoleAppender.start();
					logConfig.addAppender(consoleAppender);
					
					logConfig.getRootLogger().addAppender(consoleAppender, Level.toLevel("INFO"), null);
					logConfig.getRootLogger().setLevel(Level.toLevel("INFO"));
					
				}
				else if (appenderImpl.equals("psdi.util.logging.MXFileAppender"))
				{
						// Size is in megabytes; zero, negative or SQL NULL (getInt returns 0)
						// becomes 5, giving the trigger size 5M.
						int fileSize = rs.getInt("filesize");
						if(fileSize<=0)
							fileSize = 5; //set a default to 5MB
						
						// fileName is the base file; filePattern is the rolled-over file pattern
						String strFileName = rs.getString("filename");
						
						// Example: if the resolved name is logs/app.log, the roll pattern becomes
						// logs/app_%i.log; a name with no dot after its first character just gets
						// _%i appended.
						String fileName = LoggerHelper.getFileName(strFileName);
						String filePattern = fileName;
						String fileNameWithoutExtension = strFileName;
						
						if(filePattern.lastIndexOf(".")>0)
						{
							fileNameWithoutExtension = strFileName.substring(0, strFileName.lastIndexOf("."));
							filePattern = filePattern.substring(0, filePattern.lastIndexOf(".")) + "_%i."
									+ filePattern.substring(filePattern.lastIndexOf(".") + 1);
						}
						else
							filePattern = filePattern + "_%i";
										
						// Max backups; default to 20 when not set
						String withMax = Integer.toString(rs.getInt("backupindex"));
						// With min 1 and fileIndex max, %i runs from 1 up to this count, and the
						// highest index is the newest file; 0 or NULL means 20 files.
						if(rs.getInt("backupindex")<=0)
							withMax="20";
											
						// getLogFilePath can throw FailedToLoadDBProps, and getLocalHost can throw
						// UnknownHostException; either one aborts the whole reload.
						String logFilePath = getLogFilePath();				
						if(logFilePath.isEmpty())
							logFilePath = FldDefltFolder.subfolder;

						InetAddress i = InetAddress.getLocalHost();
						fileNameWithoutExtension = i.getHostName() + "_" + serverName + "_" + fileNameWithoutExtension + "*";
									    
					    DefaultRolloverStrategy dfltRoStrat = DefaultRolloverStrategy.newBuilder()
					    		.withMax(withMax)
					    		.withMin("1")
					    		.withFileIndex("max")
					    		.withConfig(logConfig)
					    		.build();	
					    
					    // Size based policy combined with rollover on startup
					    TriggeringPolicy policies = CompositeTriggeringPolicy.createPolicy(SizeBasedTriggeringPolicy.createPolicy(fileSize + "M"),
							OnStartupTriggeringPolicy.createPolicy(1L));   // roll over on startup when the file is not empty
						
					    PatternLayout layout = PatternLayout.newBuilder().withPattern(convPattern).withCharset(Charset.defaultCharset()).build();

					    
					    // Events are appended to fileName and flushed one by one; when either
					    // policy fires, the strategy renames the file into filePattern.
					    Appender rollingFileAppender = RollingFileAppender.newBuilder()
					    		.setName(appenderName)			    		
					    		.setLayout(layout)
					    		.setConfiguration(logConfig)
					    		.withFileName(fileName)
					    		.withFilePattern(filePattern)
											    		
					    		.withPolicy(policies)
					    		.withStrategy(dfltRoStrat)
					    		.withAppend(true)
					    		.withImmediateFlush(true)
					    		.build();
					    			
						// Started before being registered so it is ready when loggers are linked;
						// it receives events only from loggers that name it in maxlogger.
						rollingFileAppender.start();
					    logConfig.addAppender(rollingFileAppender);						
															
				}
				 else if(appenderImpl.equals("psdi.util.logging.MXDailyFileAppender"))
				{
					    // fileName is the base file; filePattern is the rolled-over file pattern
						String strFileName = rs.getString("filename");
					
						String fileName = LoggerHelper.getFileName(strFileName);
						String filePattern = fileName;
						String fileNameWithoutExtension = strFileName;
						
						// The day is the smallest unit in %d{yyyy.MM.dd}, so interval 1 rolls
						// daily and modulate aligns the roll to the day boundary. There is no size
						// trigger, so %i only climbs past 1 when a startup roll happens on the
						// same day.
						if(filePattern.lastIndexOf(".")>0)
						{
							fileNameWithoutExtension = strFileName.substring(0, strFileName.lastIndexOf("."));
							filePattern = filePattern.substring(0, filePattern.lastIndexOf(".")) + "_%d{yyyy.MM.dd}_%i."
									+ filePattern.substring(filePattern.lastIndexOf(".") + 1);
						}
						else
							filePattern = filePattern + "_%d{yyyy.MM.dd}_%i";
										
						// Max backups; default to 20 when not set
						String withMax = Integer.toString(rs.getInt("backupindex"));
						if(rs.getInt("backupindex")<=0)
							withMax="20";
											
						String logFilePath = getLogFilePath();				
						if(logFilePath.isEmpty())
							logFilePath = FldDefltFolder.subfolder;

						InetAddress i = InetAddress.getLocalHost();
						fileNameWithoutExtension = i.getHostName() + "_" + serverName + "_" + fileNameWithoutExtension + "*";
						
					    DefaultRolloverStrategy dfltRoStrat = DefaultRolloverStrategy.newBuilder()
					    		.withMax(withMax)
					    		.withMin("1")
					    		.withFileIndex("max")
					    		.withConfig(logConfig)
					    		.build();	
						
					    // Roll over once per period of the date in the file pattern
						TimeBasedTriggeringPolicy tbtp = TimeBasedTriggeringPolicy.newBuilder().withInterval(1).withModulate(true).build();
			
					    TriggeringPolicy policies = CompositeTriggeringPolicy.createPolicy(tbtp, OnStartupTriggeringPolicy.createPolicy(1L));   // roll over on startup when the file is not empty
					    PatternLayout layout = PatternLayout.newBuilder().withPattern(convPattern).withCharset(Charset.defaultCharset()).build();

					    Appender rollingFileAppender = null;
			
					    rollingFileAppender = RollingFileAppender.newBuilder()
				    		.setName(appenderName)			    		
				    		.setLayout(layout)
				    		.setConfiguration(logConfig)
				    		.withFileName(fileName)
				    		.withFilePattern(filePattern)
				    		.withPolicy(policies)					    		
				    		.withStrategy(dfltRoStrat)
				    		.withAppend(true)
				    		.withImmediateFlush(true)
				    		.build();
										
						rollingFileAppender.start();
						//Adding the appender to the configuration
						logConfig.addAppender(rollingFileAppender);						
					}
				}
			
			// Closed before the same Statement runs the maxlogger query.
			if(rs!=null)
			{
				rs.close();
			}

			logContext.updateLoggers();  // activate the new appenders
			
			// Enable correlation if any conversion pattern uses %q
			if(numberOfQs>0)
				MXCorrelator.enableCorrelation(true);
			else
				MXCorrelator.enableCorrelation(false);

			// Create the loggers from maxlogger
			sql = "select * from maxlogger where active=1 order by logkey asc";
			// Sorting by logkey places a parent key such as log4j.logger.maximo before its
			// children such as log4j.logger.maximo.sql.
			rs = stmt.executeQuery(sql);
			while(rs.next())
			{
				if (rs.getBoolean("active"))
				{
					// Strip the log4j.logger. prefix
					String key = rs.getString("logkey");
					// The prefix is cut by length alone, so every logkey must start with
					// log4j.logger.; for example, log4j.logger.maximo.sql becomes maximo.sql,
					// which splits into two parts.
					key = key.substring("log4j.logger.".length());
					
					
					String[] keyArray = key.split("\\.");
					int numKeys = keyArray.length;
					
					String loglevel = rs.getString("loglevel");
					String appenders = rs.getString("appenders");
					// The property value is the level, optionally followed by a comma and the
					// appender list, e.g. INFO,A2.
					properties.setProperty(rs.getString("logkey"), loglevel + (appenders == null ? "" : "," + appenders));
					if(appenders == null)
					{
						// Single-part keys are made non-additive so their events stop there
						// instead of also reaching the root appenders; deeper keys stay additive
						// and reach their parents' appenders too.
						if (numKeys > 1)
						{
							LoggerConfig loggerConfig = new LoggerConfig(key, Level.getLevel(loglevel), true);
							logConfig.addLogger(key, loggerConfig);
						}
						else
						{
							LoggerConfig loggerConfig = new LoggerConfig(key, Level.getLevel(loglevel), false);
							logConfig.addLogger(key, loggerConfig);
						}						
						logContext.updateLoggers();
						Logger logger = (Logger)LogManager.getLogger(key);
						continue;
					}	
					ResultSet rsAppender = null;
					Statement stmtAppender =null;
					stmtAppender = conn.createStatement();

					// Each listed name is looked up in maxlogappender; a name with no row still
					// gets an additive config.
					String[] appenderArray = appenders.split(",");
					int numOfAppenders = appenderArray.length;
					for(int i=0;i<numOfAppenders;i++)
					{
						String thisAppender = appenderArray[i];
						String sqlAppender = "select * from maxlogappender where appender=?";
						
						PreparedStatement prepStmt = conn.prepareStatement(sqlAppender);
						prepStmt.setString(1, thisAppender);
						rsAppender = prepStmt.executeQuery();
						if (rsAppender.next())
						{
							if (numKeys > 1)
							{
								LoggerConfig loggerConfig = new LoggerConfig(key, Level.getLevel(loglevel), true);
								logConfig.addLogger(key, loggerConfig);
							}
							else
							{
								LoggerConfig loggerConfig = new LoggerConfig(key, Level.getLevel(loglevel), false);
								logConfig.addLogger(key, loggerConfig);
							}
							logContext.updateLoggers();
							
							//Assign an appender
							Logger newLogger = (Logger)LogManager.getLogger(key);
							// Links the live appender built in the first pass, found by its
							// server-prefixed name.
							newLogger.addAppender(logConfig.getAppender(serverName+thisAppender));
						}
						else // Appender not defined; the logger stays additive
						{
							LoggerConfig loggerConfig = new LoggerConfig(key, Level.getLevel(loglevel), true);
							logConfig.addLogger(key, loggerConfig);
						}	
	                    logContext.updateLoggers();
						Logger newLogger = (Logger)LogManager.getLogger(key);
						newLogger.addAppender(logConfig.getAppender(serverName+thisAppender));
						
						rsAppender.close();
						stmtAppender.close();
					}
					
				}
								
			}
			// Pushes the final configuration so every logger created above picks up its level and
			// appenders.
			logContext.updateLoggers();
			if(rs!=null)
			{
				rs.close();
			}
				
		}
		catch (Exception e)
		{
			// Any SQL, lookup or configuration failure is wrapped as FailedToLoadDBProps; changes
			// already applied to the Log4j configuration stay in place.
			throw new MXApplicationException("logging", "FailedToLoadDBProps", e);
		}
		finally
		{
		      // close resources
		      try
		      {
		         // Close failures are swallowed so they cannot replace the result or the original
		         // exception; the connection is returned to the DB manager by key and then closed.
		         if(stmt!=null)
		            stmt.close();
		         if(conn!=null)
		         {
		        	 MXServer.getMXServer().getDBManager().freeConnection(sKey);
			         conn.close();
		         }
		      }catch(Exception se){
		         
		      }
		}	
		}
		return properties;
	}

	/**
	 * The appender is registered under the old class name and attached to no logger, and no
	 * updateLoggers call follows.
	 */
	private static void loadBootstrapLoggingForTools()
	{
			LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
			logContext.reconfigure();
			Configuration logConfig = logContext.getConfiguration();
		
			//Console Appender
			PatternLayout layout = PatternLayout.newBuilder().withPattern("%m%n").withCharset(Charset.defaultCharset()).build();
			Appender consoleAppender= ConsoleAppender.newBuilder()
					.setName("org.apache.log4j.ConsoleAppender")
					.setLayout(layout)
					.setConfiguration(logConfig)
					.build();			
			consoleAppender.start();
			logConfig.addAppender(consoleAppender);
	}

	/**
	 * Console output goes to the root at the given level, plus a non-additive maximo logger at
	 * INFO on the same appender, so its events print once. Level.toLevel gives DEBUG for an
	 * unknown name, and the returned Properties are empty.
	 */
	private static Properties loadBootstrapLoggingProps(String level)
	{
		
		Properties properties = new Properties();

		LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
		logContext.reconfigure();
		Configuration logConfig = logContext.getConfiguration();
		PatternLayout layout = PatternLayout.newBuilder().withPattern("%d{dd MMM yyyy HH:mm:ss:SSS} [%-5level] [%c{1}] %msg%n").withCharset(Charset.defaultCharset()).build();
		Appender consoleAppender= ConsoleAppender.newBuilder()
				.setName("log4j.appender.A1")
				.setLayout(layout)
				.setConfiguration(logConfig)
				.build();
		
		consoleAppender.start();
		logConfig.addAppender(consoleAppender);
		
		// A reference by name lets the LoggerConfig resolve the appender from logConfig.
		AppenderRef ref = AppenderRef.createAppenderRef("log4j.appender.A1", null, null);
		AppenderRef[] refs = new AppenderRef[] {ref};
		logConfig.getRootLogger().addAppender(consoleAppender, Level.toLevel(level), null);
		logConfig.getRootLogger().setLevel(Level.toLevel(level));
		LoggerConfig maximoLoggerConfig = LoggerConfig.createLogger(false, Level.INFO, "maximo", null, refs, null, logConfig, null);
		logConfig.addLogger("maximo", maximoLoggerConfig);
		logContext.updateLoggers();
		// After updateLoggers, the live core Logger objects also get the appender directly; the
		// casts hold because the context is a core LoggerContext.
		Logger maximoLogger = (Logger)(Object) LogManager.getLogger("maximo");
		maximoLogger.addAppender(consoleAppender);

        Logger rootLogger = (Logger)(Object) LogManager.getRootLogger();
        rootLogger.addAppender(consoleAppender);
        rootLogger.setLevel(Level.toLevel(level));		

		return properties;
	}

	/**
	 * Performs a full reconfiguration from the database, not a read-only dump. Properties.list
	 * prints a header line and shortens values longer than 40 characters.
	 */
	public static String generateLoggingProperties() throws MXException, RemoteException
	{
		Properties properties = loadSettingsFromDB(false);

		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);

		properties.list(printWriter);
		return stringWriter.getBuffer().toString();

	}

	/**
	 * The startup flag is not passed on: the load always runs as non-startup, so the bootstrap
	 * guard never stops it.
	 */
	public static void applySettings(boolean startup) throws MXException
	{
		synchronized (syncObject)
		{
			Properties properties = null;
			properties = loadSettingsFromDB(false);
		}
	}
	/**
	 * Uses the separate org.apache.log4j API: it removes A1 from that root, then switches off
	 * every logger whose name starts with maximo, including names like maximoX.
	 */
	public static void resetMAXIMOLogConfiguration()
	{
		org.apache.log4j.LogManager.getRootLogger().removeAppender("A1");
		for (@SuppressWarnings("unchecked")
		Enumeration<org.apache.log4j.Logger> loggers = org.apache.log4j.LogManager.getCurrentLoggers(); loggers.hasMoreElements(); )
		{
			org.apache.log4j.Logger logger = loggers.nextElement();
			if (logger.getName().startsWith("maximo"))
			{
				logger.setLevel(org.apache.log4j.Level.OFF);
				logger.removeAllAppenders();
			}
		}
	}

	/**
	 * Only recreates the table when it is missing; existing entries are kept.
	 */
	public void init() throws MXException
	{
		if (loggers == null)
		{
			loggers = new Hashtable<String, Log4jLogger>();
		}
	}

	private static void resetLoggers() throws MXException
	{
		if (loggers != null)
		{
			loggers.clear();
		}
	}

	/**
	 * True only for names with a cached wrapper since the last reload, not for every logger
	 * configured in Log4j.
	 */
	public static boolean isLogger(String logKey)
	{
		if (loggers == null)
			return false;
		Object obj = null;
		obj = loggers.get(logKey);
		if (obj == null)
			return false;
		else
			return true;
	}
	
	@Override
	public void reload() throws MXException
	{
		// A cache reload is a full database reconfiguration.
		applySettings(false);

	}

	/**
	 * Drops one wrapper so the next getLogger builds a new one; the Log4j configuration is
	 * untouched.
	 */
	public void reload(String key) throws MXException
	{
		loggers.remove(key);
	}

	/**
	 * The given wrapper replaces any cached one for key and is what later getLogger calls return.
	 */
	public void addLogger(String key, Log4jLogger logger) throws MXException
	{
		loggers.put(key, logger);
	}

	public String getName()
	{
		// Name under which this cache is identified.
		return "MAXLOGGERCACHE";
	}

}
