package com.seldelor.platform.logger;

/**
 * The platform's logging interface; LogFactory hands out the implementation.
 */
public interface Logger {

    public void debug(String message);

    /**
     * Each level has a form that logs a Throwable along with the message.
     */
    public void debug(String message, Throwable t);

    public void info(String message);

    public void warning(String message);

    public void warning(String message, Throwable t);

    public void error(String message);

    public void error(String message, Throwable t);
}
