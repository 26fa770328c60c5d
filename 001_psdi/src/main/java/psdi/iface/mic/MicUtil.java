package psdi.iface.mic;

import psdi.server.MXServer;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Helpers of the integration framework.
 * <p>
 * Written by part A with the members the kernel's classes call, to let the kernel build; it
 * belongs to part F, which completes it.
 */
public class MicUtil
{
    public static final MXLogger INTEGRATIONLOGGER = MXLoggerFactory.getLogger("maximo.integration");

    /**
     * A server property.
     */
    public static String getProperty(String name)
    {
        return MXServer.getMXServer().getProperty(name);
    }

    /**
     * A server property read as a flag ("1" or "true"); the default when it is not set.
     */
    public static boolean getBooleanProperty(String name, boolean defaultValue)
    {
        String v = getProperty(name);
        if (v == null || v.trim().length() == 0)
            return defaultValue;
        return v.trim().equals("1") || v.trim().equalsIgnoreCase("true");
    }
}
