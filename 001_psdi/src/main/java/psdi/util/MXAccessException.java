package psdi.util;

/**
 * The user may not do this (security, field or record access).
 */
public class MXAccessException extends MXApplicationException
{
    /**
     * Also an MXApplicationException, so a handler for that type takes access errors too unless it
     * catches this one first.
     */
    public MXAccessException(String errorGroup, String errorKey)
    {
        super(errorGroup, errorKey);
    }

    public MXAccessException(String errorGroup, String errorKey, Object[] params)
    {
        super(errorGroup, errorKey, params);
    }

    public MXAccessException(String errorGroup, String errorKey, Object[] params, Throwable cause)
    {
        super(errorGroup, errorKey, params, cause);
    }
}
