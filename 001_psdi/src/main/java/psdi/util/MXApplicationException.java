/*
 * Application error type that carries an error group and key, optional message parameters and an
 * optional cause. Each constructor passes these unchanged to MXException.
 */
package psdi.util;

/**
 * An error in the application's rules, shown to the user.
 */
public class MXApplicationException extends MXException
{
    public MXApplicationException(String errorGroup, String errorKey)
    {
        super(errorGroup, errorKey);
    }

    public MXApplicationException(String errorGroup, String errorKey, Object[] params)
    {
        super(errorGroup, errorKey, params);
    }

    /**
     * Takes a cause without message parameters.
     */
    public MXApplicationException(String errorGroup, String errorKey, Throwable cause)
    {
        super(errorGroup, errorKey, cause);
    }

    public MXApplicationException(String errorGroup, String errorKey, Object[] params, Throwable cause)
    {
        super(errorGroup, errorKey, params, cause);
    }
}
