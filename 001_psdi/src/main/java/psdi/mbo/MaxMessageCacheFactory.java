/*
 * Provides one process-wide message cache that loads a MAXMESSAGES row the first time its group
 * and key are asked for and keeps it until reloaded. Every lookup goes through getMaxMessage. The
 * plain and tagged lookups turn its result, or a group#key placeholder when there is none, into a
 * Message whose text is key=text.
 */
package psdi.mbo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.Message;

/**
 * Holds the server's message cache, which reads MAXMESSAGES (MSGGROUP, MSGKEY, MSGID, VALUE) as
 * messages are asked for.
 */
public class MaxMessageCacheFactory
{
    private static MaxMessageCacheFactory instance = new MaxMessageCacheFactory();

    private Cache cache = new Cache();

    public static MaxMessageCacheFactory getInstance()
    {
        return instance;
    }

    public MaxMessageCache getCache()
    {
        return cache;
    }

    /**
     * The cache: messages by group#key, reloaded on request (MXServer.reloadMaximoCache).
     */
    static class Cache implements MaxMessageCache, MaximoCache
    {
        /**
         * Keys are group#key upper-cased; a null value records a row that was looked up and not
         * found, so the query is not repeated.
         */
        private HashMap<String, MaxMessage> messages = new HashMap<String, MaxMessage>();

        public String getName()
        {
            return "MAXMESSAGECACHE";
        }

        public void init()
        {
        }

        public synchronized void reload()
        {
            messages.clear();
        }

        public synchronized void reload(String key)
        {
            // Map keys hold both parts, so only an argument of the form group#key, in any case,
            // removes an entry.
            messages.remove(key.toUpperCase());
        }

        public synchronized MaxMessage getMaxMessage(String group, String key)
        {
            String k = (group + "#" + key).toUpperCase();
            // Tested with containsKey rather than a null check, so cached misses are served from
            // the map.
            if (!messages.containsKey(k))
            {
                MaxMessage m = null;
                try
                {
                    // Upper-cased columns are compared with upper-cased arguments, so ABC#x and
                    // abc#X load the same row; only the first matching row is used.
                    List<Object[]> r = DBManager.query("select msgid, value, options from maxmessages"
                        + " where upper(msggroup) = ? and upper(msgkey) = ?", group.toUpperCase(), key.toUpperCase());
                    if (!r.isEmpty())
                    {
                        m = new MaxMessage(group, key, (String) r.get(0)[0], (String) r.get(0)[1]);
                        if (r.get(0)[2] != null)
                            m.setOptions(((Number) r.get(0)[2]).intValue());
                    }
                }
                catch (SQLException e)
                {
                    // On a database error nothing is cached, so the next call queries again.
                    return null;
                }
                catch (RuntimeException e)
                {
                    return null;
                }
                messages.put(k, m);
            }
            return messages.get(k);
        }

        public MaxMessage getMaxMessage(String group, String key, UserInfo userInfo)
        {
            return getMaxMessage(group, key);
        }

        public Message getMessage(String group, String key)
        {
            MaxMessage m = getMaxMessage(group, key);
            return message(key, m == null ? group + "#" + key : m.getValue());
        }

        public Message getTaggedMessage(String group, String key)
        {
            MaxMessage m = getMaxMessage(group, key);
            return message(key, m == null ? group + "#" + key : m.getTaggedText());
        }

        public Message getTaggedMessage(String group, String key, UserInfo userInfo)
        {
            return getTaggedMessage(group, key);
        }

        /**
         * A null stored text becomes empty, giving for example key= with nothing after it.
         */
        private static Message message(String key, String text)
        {
            return new Message(key + "=" + (text == null ? "" : text));
        }
    }
}
