/*
 * Adapts the platform Logger interface to a log4j logger: each call goes to the wrapped logger at
 * the matching level, and warning maps to log4j warn.
 */
package com.seldelor.platform.logger;

import org.apache.log4j.Level;

/**
 * A Logger that writes through a log4j 1.2 logger, as set up by Log4jFactory.
 */
public class Log4jLogger implements Logger {

    private org.apache.log4j.Logger logger_;

    public Log4jLogger(org.apache.log4j.Logger logger) {
        logger_ = logger;
    }

    /**
     * Not part of Logger; it changes the level on the wrapped log4j logger itself, so every holder
     * of that same logger sees the change.
     */
    public void setLevel(Level level) {
        logger_.setLevel(level);
    }

    public void debug(String message) {
        logger_.debug(message);
    }

    public void debug(String message, Throwable t) {
        logger_.debug(message, t);
    }

    public void info(String message) {
        logger_.info(message);
    }

    public void warning(String message) {
        logger_.warn(message);
    }

    public void warning(String message, Throwable t) {
        logger_.warn(message, t);
    }

    public void error(String message) {
        logger_.error(message);
    }

    public void error(String message, Throwable t) {
        logger_.error(message, t);
    }
}
