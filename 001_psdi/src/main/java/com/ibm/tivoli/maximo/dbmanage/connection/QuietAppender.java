package com.ibm.tivoli.maximo.dbmanage.connection;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The root appender of the database tools: it passes over everything below ERROR and writes
 * errors to the error stream, so the tools' own appenders do the reporting.
 */
public class QuietAppender extends AppenderSkeleton
{
	protected void append(LoggingEvent event)
	{
		if (event.getLevel().isGreaterOrEqual(Level.ERROR))
			System.err.println(event.getLoggerName() + ": " + event.getRenderedMessage());
	}

	public void close()
	{
	}

	public boolean requiresLayout()
	{
		// No layout is needed: the rendered message is printed as it is, with the logger's name
		// before it.
		return false;
	}
}
