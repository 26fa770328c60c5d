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

    public Object[] getParameters()
    {
        return params;
    }

    /**
     * The message text in the server's language: MAXMESSAGES text with {0}.. replaced by the
     * parameters, or group#key (and the parameters) when the text is not there.
     */
    public String getMessage()
    {
        String text = null;
        try
        {
            MXServer server = MXServer.getMXServer();
            MaxMessageCache cache = server == null ? null : server.getMaxMessageCache();
            psdi.mbo.MaxMessage m = cache == null ? null : cache.getMaxMessage(errorGroup, errorKey);
            if (m != null)
                text = m.getValue();
        }
        catch (Throwable t)
        {
            text = null;
        }
        if (text == null || text.length() == 0)
        {
            StringBuffer buf = new StringBuffer(errorGroup + "#" + errorKey);
            if (params != null && params.length > 0)
                buf.append(" ").append(java.util.Arrays.toString(params));
            return buf.toString();
        }
        return fill(text, params);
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
        return text == null || text.equals(errorGroup + "#" + errorKey) ? getMessage() : fill(text, params);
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
