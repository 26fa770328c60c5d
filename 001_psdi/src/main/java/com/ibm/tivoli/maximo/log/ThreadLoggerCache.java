package com.ibm.tivoli.maximo.log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The thread-logging settings by key ("UI.", "OSLC." or "OSMIF." plus a user name). No thread
 * logging set-up ships, so no key has an entry and every thread logs as usual.
 */
public class ThreadLoggerCache
{
    private static final ThreadLoggerCache instance = new ThreadLoggerCache();

    private ConcurrentHashMap<String, LogInfo> cache = new ConcurrentHashMap<String, LogInfo>();

    public static ThreadLoggerCache getInstance()
    {
        return instance;
    }

    /**
     * The settings of the key, or null when the thread logs as usual.
     */
    public LogInfo getLogInfo(String key)
    {
        // Null for a key with no settings; the concurrent map lets many threads look up at once.
        return cache.get(key);
    }
}
