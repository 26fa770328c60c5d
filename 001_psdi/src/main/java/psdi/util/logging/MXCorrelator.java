package psdi.util.logging;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Correlates the log lines of one request: while correlation is enabled, startCorrelation gives
 * the current thread an id (and a place for data about the request) that the loggers print,
 * until endCorrelation.
 */
public class MXCorrelator
{
    private static boolean enabled = false;

    /**
     * Each thread sees only its own correlator. It stays on the thread until endCorrelation
     * removes it, so later work on that thread would carry the old id.
     */
    private static ThreadLocal<MXCorrelator> current = new ThreadLocal<MXCorrelator>();

    private String id;
    private LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();

    private MXCorrelator(String id)
    {
        this.id = id;
    }

    public static void enableCorrelation(boolean on)
    {
        enabled = on;
    }

    public static boolean isCorrelationEnabled()
    {
        return enabled;
    }

    /**
     * Starts the correlation of the current thread under the given id (a new one when null).
     */
    public static MXCorrelator startCorrelation(String id)
    {
        // With correlation off nothing is stored and the caller gets null, so callers must check
        // the result.
        if (!enabled)
            return null;
        MXCorrelator c = new MXCorrelator(id == null ? UUID.randomUUID().toString() : id);
        current.set(c);
        return c;
    }

    public static void endCorrelation()
    {
        current.remove();
    }

    /**
     * The correlation of the current thread, or null.
     */
    public static MXCorrelator getCorrelator()
    {
        return current.get();
    }

    /**
     * The correlation id of the current thread, or null.
     */
    public static String getId()
    {
        MXCorrelator c = current.get();
        return c == null ? null : c.id;
    }

    public void addCorrelationData(String key, String value)
    {
        data.put(key, value);
    }

    public String toString()
    {
        // For example, id "abc" with data {user=x} prints "abc {user=x}"; with no data it prints
        // just "abc".
        return id + (data.isEmpty() ? "" : " " + data);
    }
}
