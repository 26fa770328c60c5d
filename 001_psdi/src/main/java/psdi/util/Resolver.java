package psdi.util;

import psdi.mbo.MaxMessageCache;
import psdi.server.MXServer;

/**
 * Resolves messages by group and key from the server's message cache (MAXMESSAGES).
 */
public class Resolver
{
    /**
     * Created once at class load. The server is looked up on each getMessage, not here.
     */
    private static Resolver resolver = new Resolver();

    public static Resolver getResolver()
    {
        return resolver;
    }

    /**
     * The message, or one whose text is "group#key" when MAXMESSAGES has none.
     */
    public Message getMessage(String group, String key)
    {
        MaxMessageCache cache = MXServer.getMXServer().getMaxMessageCache();
        return cache.getMessage(group, key);
    }
}
