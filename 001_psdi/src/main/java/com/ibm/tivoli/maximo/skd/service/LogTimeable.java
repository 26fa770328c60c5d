package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.util.Log;

/**
 * Times one step of the scheduler: made when the step starts, finish() logs how long it took.
 */
public class LogTimeable {

    private final String name;
    /**
     * Taken when the object is made, so make it right as the step starts.
     */
    private final long start = System.currentTimeMillis();

    public LogTimeable(String name) {
        this.name = name;
    }

    /**
     * Logs the step's name and its time in milliseconds (at debug level) and returns the time.
     */
    public long finish() {
        // Measured from construction on each call, so calling finish twice reports the total time
        // both times.
        long time = System.currentTimeMillis() - start;
        Log.debug("{} took {} ms", new Object[] { name, time });
        return time;
    }
}
