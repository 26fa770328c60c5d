package psdi.util;

import psdi.mbo.MaxMessageCache;
import psdi.server.MXServer;

/**
 * Base of the exceptions the business objects throw. An exception names a message by group and
 * key; the text comes from MAXMESSAGES (through the server's message cache) with the parameters
 * filled in, or is "group#key" when no text is found.
 */
public class MXException extends Exception
{
    static final long serialVersionUID = 3425283409839275917L;

    private String errorGroup = null;
    private String errorKey = null;
    private Object[] params = null;

    public MXException()
    {
        super();
    }

    public MXException(String errorGroup, String errorKey)
    {
        this(errorGroup, errorKey, null, null);
    }

    public MXException(String errorGroup, String errorKey, Object[] params)
    {
        this(errorGroup, errorKey, params, null);
    }

    public MXException(String errorGroup, String errorKey, Throwable cause)
    {
        this(errorGroup, errorKey, null, cause);
    }

    public MXException(String errorGroup, String errorKey, Object[] params, Throwable cause)
    {
        // The base message is group#key, the text shown when no MAXMESSAGES row is found.
        super(errorGroup + "#" + errorKey, cause);
        this.errorGroup = errorGroup;
        this.errorKey = errorKey;
        this.params = params;
    }

    public String getErrorGroup()
    {
        return errorGroup;
    }

    public String getErrorKey()
    {
        return errorKey;
    }

    /**
     * True when the exception has this error group and key (in any case).
     */
    public boolean equals(String group, String key)
    {
        // False when the group or key is null, as with the no-argument constructor.
        return errorGroup != null && errorGroup.equalsIgnoreCase(group) && errorKey != null
            && errorKey.equalsIgnoreCase(key);
    }

    /**
     * The parameters as they were given (an Integer stays an Integer), or null; parameters that are
     * all text come as a String[], so that callers may take them as strings.
     */
    @SuppressWarnings("unchecked")
    public <T> T[] getParameters()
    {
        if (params == null)
            return null;
        // A single non-null entry that is not a String returns the given array as is. Otherwise
        // the entries are copied into a String[], so even all-null parameters come back as a
        // String[].
        for (Object p : params)
            if (p != null && !(p instanceof String))
                return (T[]) params;
        return (T[]) java.util.Arrays.copyOf(params, params.length, String[].class);
    }

    /**
     * The message text in the server's language: "ID - text" (the MAXMESSAGES id, when the row
     * has one, and its text with {0}.. replaced by the parameters), or group#key (and the
     * parameters) when the text is not there.
     */
    public String getMessage()
    {
        psdi.mbo.MaxMessage m = maxMessage();
        if (m == null || m.getValue() == null || m.getValue().length() == 0)
        {
            StringBuffer buf = new StringBuffer(errorGroup + "#" + errorKey);
            // The parameters are appended as [a, b], so they still show when there is no text.
            if (params != null && params.length > 0)
                buf.append(" ").append(java.util.Arrays.toString(params));
            return buf.toString();
        }
        return tagged(m, fill(m.getValue(), params));
    }

    private psdi.mbo.MaxMessage maxMessage()
    {
        try
        {
            MXServer server = MXServer.getMXServer();
            MaxMessageCache cache = server == null ? null : server.getMaxMessageCache();
            return cache == null ? null : cache.getMaxMessage(errorGroup, errorKey);
        }
        catch (Throwable t)
        {
            // Any failure, such as a server that has not started, gives null and so the group#key
            // text; building a message never throws.
            return null;
        }
    }

    private static String tagged(psdi.mbo.MaxMessage m, String text)
    {
        return m == null || m.getId() == null || m.getId().length() == 0 ? text : m.getId() + " - " + text;
    }

    /**
     * Replaces {0}, {1}.. in the text by the parameters.
     */
    public static String fill(String text, Object[] params)
    {
        if (params == null)
            return text;
        for (int i = 0; i < params.length; i++)
            text = text.replace("{" + i + "}", String.valueOf(params[i]));
        return text;
    }

    /**
     * The message as the set's user reads it (MAXMESSAGES through the set).
     */
    public String getMessage(psdi.mbo.MboSetRemote set) throws java.rmi.RemoteException
    {
        String text = set.getMessage(errorGroup, errorKey);
        // The set returns null or group#key when it has no text; the server-language message is
        // used instead.
        return text == null || text.equals(errorGroup + "#" + errorKey) ? getMessage()
            : tagged(maxMessage(), fill(text, params));
    }

    public String getDisplayMessage()
    {
        return getMessage();
    }

    public Throwable getDetail()
    {
        return getCause();
    }
}
