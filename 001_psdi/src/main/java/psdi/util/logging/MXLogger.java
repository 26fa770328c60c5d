/*
 * Logging contract with five levels, each taking a message alone or with a throwable. It adds a
 * per-level enabled check and a setter that takes a log4j Level.
 */
package psdi.util.logging;

/**
 * A named logger of the server; MXLoggerFactory.getLogger gives the one for a name.
 */
public interface MXLogger
{
    public void debug(Object message);

    public void debug(Object message, Throwable t);

    public void info(Object message);

    public void info(Object message, Throwable t);

    public void warn(Object message);

    public void warn(Object message, Throwable t);

    public void error(Object message);

    public void error(Object message, Throwable t);

    public void fatal(Object message);

    public void fatal(Object message, Throwable t);

    /**
     * Call this before building a costly debug message, so the work is skipped when the level is
     * off.
     */
    public boolean isDebugEnabled();

    public boolean isInfoEnabled();

    public boolean isWarnEnabled();

    public boolean isErrorEnabled();

    public boolean isFatalEnabled();

    public void setLevel(org.apache.log4j.Level level);
}
