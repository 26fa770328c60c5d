package com.ibm.tivoli.maximo.skd.util;

import psdi.util.MXApplicationException;

/**
 * An error of the scheduler: its message key is in the "scheduler" group of MAXMESSAGES.
 */
public class SchedulerException extends MXApplicationException {

    private static final long serialVersionUID = 1L;

    public SchedulerException(String key) {
        // Every key is looked up in the "scheduler" message group.
        super("scheduler", key);
    }

    public SchedulerException(String key, Object[] params) {
        super("scheduler", key, params);
    }

    public SchedulerException(String key, Throwable cause) {
        super("scheduler", key, cause);
    }

    public SchedulerException(String key, Object[] params, Throwable cause) {
        super("scheduler", key, params, cause);
    }
}
