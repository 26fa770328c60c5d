package com.ibm.tivoli.maximo.integrity;

import com.ibm.tivoli.maximo.dbmanage.LogSQL;
import com.ibm.tivoli.maximo.dbmanage.MaximoMessage;

import java.io.PrintStream;

import org.apache.log4j.Level;

/**
 * The integrity checker's output: everything goes to the log (with the SQL of the repairs), the
 * titles and findings also to the listing.
 */
public class ValidateLogger
{
	private PrintStream log;
	private PrintStream lis;
	private LogSQL sqlLogger;

	public ValidateLogger(PrintStream log, PrintStream lis)
	{
		this.log = log;
		this.lis = lis;
		// The SQL log writes into the same stream as the log.
		this.sqlLogger = new LogSQL(log);
	}

	/**
	 * The SQL log the repairs' statements are written to.
	 */
	public LogSQL getSQLLogger()
	{
		return sqlLogger;
	}

	public void info(String loggerName, Object msg)
	{
		log(Level.INFO, loggerName, msg);
	}

	public void warn(String loggerName, Object msg)
	{
		log(Level.WARN, loggerName, msg);
	}

	public void error(String loggerName, Object msg)
	{
		log(Level.ERROR, loggerName, msg);
	}

	/**
	 * "scriptapp.close" flushes both streams; other messages (a Throwable's text from
	 * MAXMESSAGES) are written to the log, and to the listing unless they are plain information.
	 */
	public void log(Level level, String loggerName, Object msg)
	{
		if ("scriptapp.close".equals(loggerName))
		{
			log.flush();
			lis.flush();
			// The standard streams are flushed but never closed.
			if (log != System.out && log != System.err)
				log.close();
			// When the listing and the log are the same stream, it is closed only once.
			if (lis != System.out && lis != System.err && lis != log)
				lis.close();
			return;
		}
		String text = msg instanceof Throwable ? MaximoMessage.getMaximoMessage().getMessage((Throwable) msg) : String.valueOf(msg);
		// INFO lines carry no prefix; others are prefixed with the level, e.g. "WARN: text".
		String line = (level.equals(Level.INFO) ? "" : level + ": ") + text;
		log.println(line);
		// The listing gets every non-INFO line plus the INFO titles logged as "scriptapp.comment".
		if (lis != log && (!level.equals(Level.INFO) || "scriptapp.comment".equals(loggerName)))
			lis.println(line);
	}
}
