/*
 * An MXApplicationException subtype that callers can catch separately. Each constructor passes
 * group, key, parameters and cause straight to the parent, which builds the message.
 */
package psdi.util;

/**
 * The object name is not in the data dictionary.
 */
public class MXUnknownObjectException extends MXApplicationException
{
    public MXUnknownObjectException(String errorGroup, String errorKey)
    {
        super(errorGroup, errorKey);
    }

    public MXUnknownObjectException(String errorGroup, String errorKey, Object[] params)
    {
        super(errorGroup, errorKey, params);
    }

    public MXUnknownObjectException(String errorGroup, String errorKey, Object[] params, Throwable cause)
    {
        super(errorGroup, errorKey, params, cause);
    }
}
