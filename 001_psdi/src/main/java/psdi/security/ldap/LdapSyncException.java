package psdi.security.ldap;

/**
 * A directory synchronization that cannot go on.
 */
public class LdapSyncException extends Exception
{
    /**
     * For a problem found in the settings themselves, with no cause.
     */
    public LdapSyncException(String message)
    {
        super(message);
    }

    /**
     * Wraps a directory, database, parse or class-loading failure.
     */
    public LdapSyncException(Throwable cause)
    {
        super(cause);
    }
}
