/*
 * Fetches one logger for each fixed name from MXLoggerFactory when the interface is initialized.
 * Classes that implement or reference it share these instances instead of looking each one up
 * again.
 */
package psdi.util.logging;

/**
 * The server's fixed loggers, for classes that implement this interface.
 */
public interface FixedLoggers
{
    public static final MXLogger MAXIMOLOGGER = MXLoggerFactory.getLogger(FixedLoggerNames.LOGGERNAME_MAXIMO);
    public static final MXLogger SQLLOGGER = MXLoggerFactory.getLogger(FixedLoggerNames.LOGGERNAME_SQL);
    public static final MXLogger DMLOGGER = MXLoggerFactory.getLogger(FixedLoggerNames.LOGGERNAME_DM);
    public static final MXLogger APPLOGGER = MXLoggerFactory.getLogger(FixedLoggerNames.LOGGERNAME_APP);
    public static final MXLogger DDLOGGER = MXLoggerFactory.getLogger(FixedLoggerNames.LOGGERNAME_DD);
}
