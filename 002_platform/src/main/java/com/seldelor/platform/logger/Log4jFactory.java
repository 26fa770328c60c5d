/*
 * Builds log4j loggers for the platform and keeps their levels in step with the platform
 * properties. The two-argument getLog4jLogger sets up logging once per JVM: XML config from the
 * home directory, a main rolling file, and root and package levels. It then adds rolling files for
 * services queued by registerService and hands out wrappers from a private Hierarchy. Filters
 * route events by the "service" MDC value or by NDC. When home is set, wrappers are stored with
 * their context so a timer watching the properties file, or an Observer notification, can reload
 * the file and reapply levels.
 */
package com.seldelor.platform.logger;

import com.seldelor.platform.util.Props;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4jFactory implements Observer
{
    /**
     * Set before the one-time setup runs, so the setup is never repeated even if parts of it throw
     * and are caught.
     */
    private static boolean configured_ = false;
    /**
     * False while registered services still lack an appender; registerService clears it and it is
     * set again once addServiceAppenders has run.
     */
    private static boolean serviceAppendersAdded_ = false;
    /**
     * Created once around the root logger; the two-argument getLog4jLogger takes its loggers from
     * here, while the one-argument form uses log4j's default repository.
     */
    private static Hierarchy hierarchy_;
    /**
     * Service names still waiting for an appender; addServiceAppenders removes each one as it
     * handles it, so each registration yields at most one appender.
     */
    private static ArrayList services_ = new ArrayList();
    /**
     * Maps each handed-out wrapper to its context so reprocessLoggers can reapply per-context
     * levels; entries are added on every call, even for a repeated context, and never removed.
     */
    private static Hashtable log4jLoggers_ = new Hashtable();
    private static boolean logWatcherInitialized_ = false;
	
    private static boolean dynamicLoggingEnabled_ = false;

    public static final Logger getLog4jLogger(String context, String logfile)
    {
        if (!configured_)
        {
            configured_ = true;
            org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
            // The root's existing appenders are dropped first, so only the ones added below
            // receive events.
            rootLogger.removeAllAppenders();

            hierarchy_ = new Hierarchy(rootLogger);

            if (isHomeSet())
            {

                com.seldelor.platform.util.Props.getVersion(); // Making sure the static initializer of Props is called.

                DOMConfigurator configurator = new DOMConfigurator();
                try
                {					
                	// Configuration errors, such as a missing log4j.xml, are printed and setup
                	// carries on with the appenders added below.
                	configurator.doConfigure(new File(com.seldelor.platform.util.Props.getHome()+"/etc/log4j.xml").getAbsolutePath(), hierarchy_);
                }
                catch (Exception e) { e.printStackTrace(); }
                if(isHomeSet()) {
                	try
                	{
                		Log4jFactory.watchPropsFile(new File(com.seldelor.platform.util.Props.getHome()+"/etc/"+com.seldelor.platform.util.Props.getPropsFileName()));
                	}
                	catch (Exception e) { e.printStackTrace(); }
                }
                
            }

			try
			{
				// The main file appends across restarts, and its NoMDCFilter keeps service-tagged
				// events out because those go to the service files. If the file cannot be opened,
				// the IOException is swallowed and no main file is attached.
				RollingFileAppender appender = new RollingFileAppender(getLayout(), logfile, true);
				if (isHomeSet())
				{
					appender.setMaxFileSize(Props.getLogFileSize());
	    			appender.setMaxBackupIndex(Props.getLogFileCount());
				}
				else
				{
					appender.setMaxFileSize("20MB");
					appender.setMaxBackupIndex(5);
				}
				appender.addFilter(new NoMDCFilter());
	        	rootLogger.addAppender(appender);
			}
			catch (IOException ex) {}
                
            rootLogger.setLevel(getLevel());
            
            if (isHomeSet())
            {
            	// Two package-level loggers get their own levels from Props, separate from the
            	// root level.
            	org.apache.log4j.Logger.getLogger("com.solarmetric").setLevel(Level.toLevel(Props.getComSolarMetricDebugLogLevel()));
            	org.apache.log4j.Logger.getLogger("org.apache").setLevel(Level.toLevel(Props.getOrgApacheDebugLogLevel()));
            }
        }

        // Runs again after each registerService call because that resets the flag; only the
        // services registered since the last run get an appender.
        if (!serviceAppendersAdded_)
        {
        	org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
            addServiceAppenders(root);
            serviceAppendersAdded_ = true;
        }
        // Repeated calls for one context return separate wrappers over the same log4j logger, each
        // with its level reset from getContextLevel.
        org.apache.log4j.Logger logger = hierarchy_.getLogger(context);
        logger.setLevel(getContextLevel(context));
		Log4jLogger wrapper = new Log4jLogger(logger);
		
		if(isHomeSet()) {
			storeLogger(wrapper, context);
		}
        return wrapper;
    }


    public static final Logger getLog4jLogger(String context)
    {
    	// Someone else may have set up a stdout appender for the root; strip it away.
    	Enumeration appenders = org.apache.log4j.Logger.getRootLogger().getAllAppenders();
    	// If the root has no appenders, a console one is added; if the first is named stdout, all
    	// appenders are replaced by one. Because initBasic names its appender "collation", later
    	// calls find that one first and add nothing more.
    	if (appenders.hasMoreElements())
    	{
    		Appender first = (Appender)appenders.nextElement();
    		if (first.getName() != null && first.getName().equals("stdout"))
    		{
    			org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
    			initBasic();
    		}
    	}
    	else
    	{
    		initBasic();
    	}

	    // This form uses the default repository and the global getLevel, not the per-context
	    // level, yet reprocessLoggers later applies getContextLevel to it like any stored wrapper.
	    org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(context);
	    logger.setLevel(getLevel());
		Log4jLogger wrapper = new Log4jLogger(logger);
		if(isHomeSet()) {
			try
        	{
        		Log4jFactory.watchPropsFile(new File(com.seldelor.platform.util.Props.getHome()+"/etc/"+com.seldelor.platform.util.Props.getPropsFileName()));
        	}
        	catch (Exception e) { e.printStackTrace(); }

			storeLogger(wrapper, context);
		}
        return wrapper;
    }

    private static void initBasic()
    {
    	ConsoleAppender app = new ConsoleAppender(getLayout());
        app.setName("collation");
    	org.apache.log4j.Logger.getRootLogger().addAppender(app);
 
    }

    private static Layout getLayout()
    {
    	// A new layout is built for each appender: ISO8601 time, the service MDC value, thread,
    	// NDC, level, the last two parts of the logger name, then the message.
    	return new PatternLayout("%d{ISO8601} %X{service} [%t] %x %p %c{2} - %m\n");
    }

    /**
     * Returns the log level supplied in the JVM command line.
     */
    private static Level getVMLevel()
    {
		String level = System.getProperty("com.ibm.cdb.log.level");
		if (level == null)
		{
			return null;
		}
		else
		{
			// Level.toLevel maps an unrecognised name to DEBUG.
			return Level.toLevel(level);
		}
    }

    private static Level getLevel()
    {
    	// Precedence: the JVM property, then the Props level when home is set, else DEBUG.
    	Level level = getVMLevel();
    	if (level != null)
    	{
    		return level;
    	}
    	else
    	{
			if (isHomeSet())
			{
				return Level.toLevel(Props.getLogLevel());
			}
			else
			{
				return Level.DEBUG;
			}
    	}
    }

    private static Level getContextLevel(String context)
    {
		if (isHomeSet())
		{
			// A per-context level overrides getLevel only when home is set and Props has one for
			// this exact context string.
			String contextLevel = Props.getClassLogLevel(context);
			if (contextLevel != null)
			{
				return Level.toLevel(contextLevel);
			}
		}
		return getLevel();
    }


    private static boolean isHomeSet()
    {
		return System.getProperty("com.seldelor.home") != null;
    }

    private static boolean storeLogger(Log4jLogger ll, String context)
    {
    	log4jLoggers_.put(ll, context);
    	return true;
    }



    //
    // Accepts only events whose "service" MDC value matches the given service,
    // so that each registered service gets its own log file.
    //

    private static class MDCFilter extends Filter
    {
        private String mdc_;
        public MDCFilter(String mdc) { mdc_ = mdc; }
		
        public int decide(LoggingEvent evt)
        {
			// DENY blocks the event for this appender only; other appenders on the logger still
			// decide for themselves. An event with no service value never reaches a service file.
			String mdc = (String) evt.getMDC("service");
			if (mdc == null)
			{
				return Filter.DENY;
			}
	
			if (mdc.equals(mdc_))
			{
				return Filter.ACCEPT;
			}
			else
			{
				return Filter.DENY;
			}
        }
    }

	private static class NoMDCFilter extends Filter
	{
        public NoMDCFilter() { }
		
        public int decide(LoggingEvent evt)
        {
			// This is the mirror of MDCFilter: the main file receives only events logged outside
			// any service context.
			if (evt.getMDC("service") == null)
			{
				return Filter.ACCEPT;
			}
			else
			{
				return Filter.DENY;
			}
        }
	}
	
	
    //
    // Accepts only events whose NDC matches the given one.
    //
	
    private static class NDCFilter extends Filter
    {
        private String ndc_;
        public NDCFilter(String ndc) { ndc_ = ndc; }
		
        public int decide(LoggingEvent evt)
        {
			// getNDC returns the whole nested context as one string, so only an exact match of the
			// full stack reaches this NDC's file.
			String ndc = evt.getNDC();
			if (ndc == null)
			{
				return Filter.DENY;
			}
	
			if (ndc.equals(ndc_))
			{
				return Filter.ACCEPT;
			}
			else
			{
				return Filter.DENY;
			}
        }
    }
	
	
	public static void registerService(String service)
	{
		// This only queues the name; its file is created on the next two-argument getLog4jLogger
		// call. Registering a name twice before that call yields two appenders on the same file.
		services_.add(service);
		
		//
		// reset this variable so that new appenders will be
		// added next time
		//
		serviceAppendersAdded_ = false;
	}
	

	private static void addServiceAppenders(org.apache.log4j.Logger logger)
	{
		if (services_.size() == 0)
		{
			return;
		}
	
		Iterator iter = services_.iterator();
		String logdirName = com.seldelor.platform.util.Props.getHome() + File.separator + "log" + File.separator + "services";
		File logdir = new File(logdirName);
		// mkdir creates only the last directory, and its result is ignored; if a service file then
		// cannot be opened, the IOException is logged.
		logdir.mkdir();
		
		while (iter.hasNext())
		{
				String service = (String)iter.next();
				// The name is removed before its appender is built, so a service whose file fails
				// to open is dropped rather than retried.
				iter.remove();
    			try
    			{
    				// Example: home /opt/x and service billing give
    				// /opt/x/log/services/billing.log, which accepts only events whose service MDC
    				// equals billing.
    				String log = logdirName + File.separator + service + ".log";
    				RollingFileAppender appender = new RollingFileAppender(getLayout(), log, true);
	   				appender.addFilter(new MDCFilter(service));
    				appender.setMaxFileSize(Props.getLogFileSize());
        			appender.setMaxBackupIndex(Props.getLogFileCount());
            		logger.addAppender(appender);
    			}
    			catch (IOException ex)
    			{
    				org.apache.log4j.Logger.getRootLogger().error(ex);
    			}
		}
	}
	
	/**
	 * Maps each NDC string to its appender so removeNDCAppender can detach it; both methods are
	 * synchronized on the class to keep this map and the root's appender list in step.
	 */
	private static HashMap ndcAppenders_ = new HashMap();
	public static synchronized void addNDCAppender(String ndc, File logdir)
	{
		try
		{
			// The two-argument constructor appends to an existing file, named after the NDC string
			// plus .log inside logdir.
			RollingFileAppender appender = new RollingFileAppender(getLayout(), logdir.getAbsolutePath() + File.separator + ndc + ".log");
			appender.addFilter(new NDCFilter(ndc));
			appender.setMaxFileSize(Props.getLogFileSize());
    		appender.setMaxBackupIndex(Props.getLogFileCount());
            org.apache.log4j.Logger.getRootLogger().addAppender(appender);
            ndcAppenders_.put(ndc, appender);
		}
		catch (IOException e)
		{
			org.apache.log4j.Logger.getRootLogger().error(e);
		}
	}
	
	public static synchronized void removeNDCAppender(String ndc)
	{
		RollingFileAppender appender = (RollingFileAppender) ndcAppenders_.get(ndc);
		if (appender != null)
		{
			org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
			ndcAppenders_.remove(ndc);
			// finalize is called directly to close the detached appender's file; an unknown ndc
			// does nothing.
			appender.finalize();
		}
	}

	private static void reprocessLoggers() {
		
		// The file is reloaded into system properties before the levels are recomputed.
		reloadPropertyFile();
		
		Enumeration keys = log4jLoggers_.keys();

		while(keys.hasMoreElements()) {
			Log4jLogger key = (Log4jLogger) keys.nextElement();
			
			String context = (String)log4jLoggers_.get(key);
			
			key.setLevel(Log4jFactory.getContextLevel(context));
			
		}
		
	}

	private static void reloadPropertyFile() {
		System.out.println("Debug:WatchPropsFile:  reloadPropertyFile()");
		
		try {
			if(isHomeSet()) {
				if(com.seldelor.platform.util.Props.getHome()!=null) {
					
					File file = new File(com.seldelor.platform.util.Props.getHome()+"/etc/"+com.seldelor.platform.util.Props.getPropsFileName());
					
					try (FileInputStream in = new FileInputStream(file)) {
						// Properties.load adds and overwrites keys but never removes them, so a
						// key deleted from the file keeps its old value. A read failure trips the
						// assert only when assertions are enabled; otherwise it is ignored.
						System.getProperties().load(in);
					}
				}
			} 
		} catch (IOException e) {
			assert(false);
		}
		
	}
	
    public void update(Observable sender, Object message)
    {
    	// Any Observable notification triggers the same full level refresh as a file change.
    	reprocessLoggers();
    }
	

    //WATCHES DYNAMIC PROPS
    /**
	 * Keeps track of a file and notifies any
	 * interested parties of changes made to that file.
	 */
	private static abstract class FileWatcher extends TimerTask{
		private long timeStamp;
		private File file;

		/**
		 * Creates a FileWatcher on a particular file.
		 * @param file The file to watch.
		 */
		public FileWatcher(File file) {
			this.file = file;
			// The baseline is taken at construction, so the first timer run calls onChange only if
			// the file changed after that.
			this.timeStamp = file.lastModified();
		}

		/**
		 * This method is run every second. Timer schedules it.
		 * It checks the last modified time of the file being watched
		 * If different to the previous lastModified then the file 
		 * must have been modified.
		 */
		public final void run() {
			long timeStamp = file.lastModified();

			// Any difference counts, including a move back in time or the 0 that lastModified
			// returns for a deleted file, so deleting the file also triggers a reload.
			if( this.timeStamp != timeStamp ) {
				this.timeStamp = timeStamp;
				System.out.println("Debug:WatchPropsFile: collation.properties updated");
				onChange(file);
			}
		}

		/**
		 * Called when the file is modified. 
		 */
		protected abstract void onChange( File file);
	};
	
	public static void watchPropsFile(File collpropfile) {
		
		// At most one watcher starts per JVM. If dynamic logging is off, the flag stays false, so
		// a later call can still start one, and only that call's file is watched.
		if(!logWatcherInitialized_ && Props.getIsDynamicLoggingEnabled()) 
		{
			logWatcherInitialized_ = true;
			
			 TimerTask task = new FileWatcher(collpropfile) {
			        protected void onChange(File file) {
			            Log4jFactory.reprocessLoggers();
			            
			        }
			 };
			 // The daemon timer does not keep the JVM alive; the first check runs at once, then
			 // one runs every 1000 ms.
			 Timer timer = new Timer(true);
			
			 timer.schedule(task, new Date(), 1000); //1 second check
		}	
		
	}
	/* END DYNAMIC PROPS CODE */
}
