package psdi.common.emailstner;

import psdi.util.MXApplicationException;

/**
 * A mail whose content the listener's parser cannot read.
 */
public class LSNRParseException extends MXApplicationException
{
    public LSNRParseException(String group, String key, Object[] params)
    {
        super(group, key, params);
    }

    /**
     * Keeps the underlying failure as cause, so the log shows where reading the mail broke.
     */
    public LSNRParseException(String group, String key, Object[] params, Throwable cause)
    {
        super(group, key, params, cause);
    }
}
