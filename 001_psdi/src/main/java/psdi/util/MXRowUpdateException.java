package psdi.util;

/**
 * The record was changed by someone else since it was read.
 */
public class MXRowUpdateException extends MXApplicationException
{
    /**
     * Only adds its type, so callers can handle a concurrent change apart from other application
     * errors.
     */
    public MXRowUpdateException(String errorGroup, String errorKey)
    {
        super(errorGroup, errorKey);
    }

    public MXRowUpdateException(String errorGroup, String errorKey, Object[] params)
    {
        super(errorGroup, errorKey, params);
    }

    public MXRowUpdateException(String errorGroup, String errorKey, Object[] params, Throwable cause)
    {
        super(errorGroup, errorKey, params, cause);
    }
}
