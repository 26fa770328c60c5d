package psdi.util;

/**
 * A warning: the action went through, the message is shown to the user.
 */
public class MXApplicationWarningException extends MXApplicationException
{
    /**
     * A handler for MXApplicationException also catches warnings, so code that treats them apart
     * must test for this type first.
     */
    public MXApplicationWarningException(String errorGroup, String errorKey)
    {
        super(errorGroup, errorKey);
    }

    public MXApplicationWarningException(String errorGroup, String errorKey, Object[] params)
    {
        super(errorGroup, errorKey, params);
    }

    public MXApplicationWarningException(String errorGroup, String errorKey, Object[] params, Throwable cause)
    {
        super(errorGroup, errorKey, params, cause);
    }
}
