/*
 * An MXException subtype, not an MXApplicationException, that callers can catch apart from
 * application errors. Its constructors, including one that takes a cause without parameters, pass
 * everything unchanged to MXException.
 */
package psdi.util;

/**
 * An error of the system (database, configuration, classes), not of the user's input.
 */
public class MXSystemException extends MXException
{
    public MXSystemException(String errorGroup, String errorKey)
    {
        super(errorGroup, errorKey);
    }

    public MXSystemException(String errorGroup, String errorKey, Object[] params)
    {
        super(errorGroup, errorKey, params);
    }

    public MXSystemException(String errorGroup, String errorKey, Throwable cause)
    {
        super(errorGroup, errorKey, cause);
    }

    public MXSystemException(String errorGroup, String errorKey, Object[] params, Throwable cause)
    {
        super(errorGroup, errorKey, params, cause);
    }
}
