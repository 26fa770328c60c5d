package com.ibm.tivoli.maximo.dbmanage.log;

import com.ibm.tivoli.maximo.dbmanage.AppenderAdapter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Writes the INFO and higher messages of the database change statements ("statement" logger) to
 * the console, each with the seconds since the tool started.
 */
public class DBScriptTimingAppender extends AppenderAdapter
{
	private static DBScriptTimingAppender appender = null;

	/**
	 * The seconds printed count from when this appender was made.
	 */
	private long start = System.currentTimeMillis();

	/**
	 * Sets up the tools' logging and adds the timing appender to the root logger, once.
	 */
	public static synchronized void setup()
	{
		// A second appender would print every statement twice.
		if (appender != null)
			return;
		appender = new DBScriptTimingAppender();
		appender.setName("DBScriptTiming");
		Logger.getRootLogger().addAppender(appender);
	}

	public void doAppend(LoggingEvent event)
	{
		if (!"statement".equals(event.getLoggerName()) || !event.getLevel().isGreaterOrEqual(Level.INFO))
			return;
		// Whole seconds, cut down rather than rounded: 1999 ms prints as [1s].
		long secs = (System.currentTimeMillis() - start) / 1000;
		System.out.println("[" + secs + "s] " + getMsg(event.getMessage(), event.getLevel()));
	}
}
