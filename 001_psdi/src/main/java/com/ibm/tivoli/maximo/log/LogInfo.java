package com.ibm.tivoli.maximo.log;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.core.Appender;

/**
 * The logging set for one thread-logging key (such as "UI." plus a user name): the loggers the
 * thread also writes, those of them written at info, and the appender they write to.
 */
public class LogInfo
{
    private Set<String> loggers = new HashSet<String>();
    private Set<String> infoLoggers = new HashSet<String>();
    private Appender appender;

    public LogInfo(Set<String> loggers, Set<String> infoLoggers, Appender appender)
    {
        // The sets are copied, so later changes to the caller's sets do not reach this object; the
        // getters return these copies themselves.
        this.loggers.addAll(loggers);
        this.infoLoggers.addAll(infoLoggers);
        this.appender = appender;
    }

    public Set<String> getLoggers()
    {
        return loggers;
    }

    public Set<String> getInfoLoggers()
    {
        return infoLoggers;
    }

    public Appender getAppender()
    {
        return appender;
    }
}
