package com.ibm.tivoli.maximo.skd.util;

/**
 * Measures how long a named step takes, logging the time since the start (and since the last
 * tick) at debug level.
 */
public class PerfTimer {

    private final String name;
    private final long start;
    private long last;

    /**
     * Package-private, so callers outside the package go through create.
     */
    PerfTimer(String name) {
        this.name = name;
        this.start = System.currentTimeMillis();
        // The first tick measures from the start.
        this.last = start;
    }

    public static PerfTimer create(String name) {
        return new PerfTimer(name);
    }

    /** Logs the time since the start and since the last tick. */
    public long tick() {
        return logDelta("tick");
    }

    public long logDelta(String step) {
        long now = System.currentTimeMillis();
        long delta = now - last;
        // The next delta is measured from now.
        last = now;
        // Times are always measured; Log.debug decides whether the line is written.
        Log.debug("{}: {}: {} ms (total {} ms)", name, step, delta, now - start);
        return delta;
    }

    /** Logs the total time and returns it. */
    public long finish() {
        // Finish leaves last as it is, so it can be called more than once.
        long total = System.currentTimeMillis() - start;
        Log.debug("{}: done in {} ms", name, total);
        return total;
    }

    public long done() {
        return finish();
    }
}
