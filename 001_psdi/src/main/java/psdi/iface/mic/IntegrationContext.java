package psdi.iface.mic;

import java.util.HashMap;

/**
 * The integration context of the current thread: properties of the integration request being
 * processed (null when the thread processes none).
 * <p>
 * Written by part A with the members the kernel's UserInfo calls, to let the kernel build; it
 * belongs to part F, which completes it.
 */
public class IntegrationContext
{
    private static ThreadLocal<IntegrationContext> current = new ThreadLocal<IntegrationContext>();

    private HashMap<String, Object> properties = new HashMap<String, Object>();

    public static IntegrationContext getCurrentContext()
    {
        return current.get();
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    public Integer getIntegerProperty(String name)
    {
        Object v = properties.get(name);
        return v instanceof Integer ? (Integer) v : v == null ? null : Integer.valueOf(v.toString());
    }

    /**
     * True when the request being processed came through the REST API (property "isapicall").
     */
    public boolean isAPICall()
    {
        return Boolean.TRUE.equals(properties.get("isapicall"));
    }
}
