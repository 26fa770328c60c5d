/*
 * A distinct MXApplicationException subtype that callers can catch on its own. Its constructors
 * hand group, key, parameters and cause unchanged to the parent.
 */
package psdi.util;

/**
 * A required field has no value.
 */
public class MXRequiredFieldException extends MXApplicationException
{
    public MXRequiredFieldException(String errorGroup, String errorKey)
    {
        super(errorGroup, errorKey);
    }

    public MXRequiredFieldException(String errorGroup, String errorKey, Object[] params)
    {
        super(errorGroup, errorKey, params);
    }

    public MXRequiredFieldException(String errorGroup, String errorKey, Object[] params, Throwable cause)
    {
        super(errorGroup, errorKey, params, cause);
    }
}
