/*
 * Constant names of the fixed loggers, used by FixedLoggers. Each name except "maximo" starts with
 * "maximo.".
 */
package psdi.util.logging;

/**
 * The names of the server's fixed loggers.
 */
public interface FixedLoggerNames
{
    public static final String LOGGERNAME_MAXIMO = "maximo";
    public static final String LOGGERNAME_SQL = "maximo.sql";
    public static final String LOGGERNAME_DM = "maximo.dm";
    public static final String LOGGERNAME_APP = "maximo.application";
    public static final String LOGGERNAME_DD = "maximo.datadictionary";
}
