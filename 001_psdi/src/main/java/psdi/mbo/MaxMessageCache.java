package psdi.mbo;

import psdi.security.UserInfo;
import psdi.util.Message;

/**
 * The messages of MAXMESSAGES by group and key. A message missing from the table reads
 * "group#key".
 */
public interface MaxMessageCache
{
    /**
     * The message, or null when MAXMESSAGES has no row for the group and key.
     */
    public MaxMessage getMaxMessage(String group, String key);

    public MaxMessage getMaxMessage(String group, String key, UserInfo userInfo);

    public Message getMessage(String group, String key);

    /**
     * The text with the message id before it, as MaxMessage.getTaggedText gives it.
     */
    public Message getTaggedMessage(String group, String key);

    public Message getTaggedMessage(String group, String key, UserInfo userInfo);
}
