package com.ibm.tivoli.maximo.skd.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Data the data managers share while one request runs on a thread (loaded lookups keyed by
 * name). The service clears it before and after a save, so no request sees another's entries.
 */
public class DataManagerThreadLocalMapProvider {

    /**
     * One map per thread. Pooled threads keep their entries until clear runs.
     */
    private static final ThreadLocal<Map<Object, Object>> MAP = new ThreadLocal<Map<Object, Object>>();

    /**
     * The map of the current thread, made on first use.
     */
    public static Map<Object, Object> get() {
        // Made lazily, so get never returns null and callers need no setup.
        Map<Object, Object> map = MAP.get();
        if (map == null) {
            map = new HashMap<Object, Object>();
            MAP.set(map);
        }
        return map;
    }

    public static void clear() {
        // Drops the map; the next get on this thread starts with an empty one.
        MAP.remove();
    }
}
