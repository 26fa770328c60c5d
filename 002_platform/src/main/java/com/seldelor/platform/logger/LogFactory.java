package com.seldelor.platform.logger;

import com.seldelor.platform.util.Props;

/**
 * Hands out the loggers of the platform classes. They log through Log4jFactory: to the
 * file named by com.seldelor.LogFile when it is set, else to the console.
 */
public class LogFactory {

    public static Logger getLogger(Class cls) {
        return getLogger(cls.getName());
    }

    /**
     * A logger that writes to standard out when com.seldelor.SimpleLogger.write.to.stdout
     * is true, and like any other logger otherwise.
     */
    public static Logger getSimpleLogger(String context) {
        // The stdout case ignores com.seldelor.LogFile and logs to the console even when a file is
        // set.
        if (Props.shouldSimpleLoggerWriteToStdOut()) {
            return Log4jFactory.getLog4jLogger(context);
        }
        return getLogger(context);
    }

    private static Logger getLogger(String context) {
        String logFile = Props.getLogFile();
        // With no log file set, output goes to the console.
        if (logFile == null) {
            return Log4jFactory.getLog4jLogger(context);
        }
        return Log4jFactory.getLog4jLogger(context, logFile);
    }
}
