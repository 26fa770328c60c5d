package com.ibm.tivoli.maximo.log;

import java.util.HashSet;

import org.apache.logging.log4j.core.Appender;

import psdi.util.logging.Log4jLogger;

/**
 * The logging context of the current thread: the loggers that also write to the thread's own
 * appender. A thread without a context of its own gets an empty one.
 */
public class MaxLoggerContext
{
    private static ThreadLocal<MaxLoggerContext> current = new ThreadLocal<MaxLoggerContext>();

    private String contextId;
    private Appender appender;
    private HashSet<String> loggers = new HashSet<String>();
    private HashSet<Log4jLogger> registered = new HashSet<Log4jLogger>();
    private HashSet<String> infoLoggers = new HashSet<String>();

    MaxLoggerContext(String contextId, Appender appender)
    {
        this.contextId = contextId;
        this.appender = appender;
    }

    public static MaxLoggerContext getCurrentContext()
    {
        // The empty context is not stored: whatever is registered on it is lost, and
        // isThreadLoggingOn stays false.
        MaxLoggerContext c = current.get();
        return c == null ? new MaxLoggerContext(null, null) : c;
    }

    /**
     * Makes the current thread log the loggers of the settings to their appender, its lines
     * marked with the context id.
     */
    public static void createCurrentContext(LogInfo logInfo, String contextId, psdi.security.UserInfo userInfo)
    {
        // A context already on the thread is replaced, and destroyCurrentContext then undoes only
        // the loggers of the new one.
        MaxLoggerContext c = new MaxLoggerContext(contextId, logInfo.getAppender());
        c.loggers.addAll(logInfo.getLoggers());
        c.infoLoggers.addAll(logInfo.getInfoLoggers());
        current.set(c);
    }

    /**
     * Ends the current thread's own logging: its appender leaves the loggers it was added to.
     */
    public static void destroyCurrentContext()
    {
        MaxLoggerContext c = current.get();
        // The thread loses its context first; then the appender is taken off, by name, from each
        // logger passed to registerLogger.
        current.remove();
        if (c != null && c.appender != null)
        {
            for (Log4jLogger logger : c.registered)
                logger.removeAppender(c.appender.getName());
        }
    }

    /**
     * True when the current thread logs to a context of its own.
     */
    public static boolean isThreadLoggingOn()
    {
        return current.get() != null;
    }

    public Appender getAppender()
    {
        return appender;
    }

    public String getContextId()
    {
        return contextId;
    }

    /**
     * Remembers a logger the thread's appender was added to.
     */
    public void registerLogger(Log4jLogger logger)
    {
        registered.add(logger);
    }

    public boolean hasLogger(String loggerName)
    {
        return loggers.contains(loggerName);
    }

    public boolean isLoggerAtInfo(String loggerName)
    {
        return infoLoggers.contains(loggerName);
    }
}
