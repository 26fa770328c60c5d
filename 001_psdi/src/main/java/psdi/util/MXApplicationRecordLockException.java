/*
 * A distinct subtype of MXApplicationException, which lets a catch clause single out lock failures
 * from other rule errors. Its constructors pass the group, key, parameters and cause through
 * unchanged.
 */
package psdi.util;

/**
 * The record is locked by another user.
 */
public class MXApplicationRecordLockException extends MXApplicationException
{
    public MXApplicationRecordLockException(String errorGroup, String errorKey)
    {
        super(errorGroup, errorKey);
    }

    public MXApplicationRecordLockException(String errorGroup, String errorKey, Object[] params)
    {
        super(errorGroup, errorKey, params);
    }

    public MXApplicationRecordLockException(String errorGroup, String errorKey, Object[] params, Throwable cause)
    {
        super(errorGroup, errorKey, params, cause);
    }
}
