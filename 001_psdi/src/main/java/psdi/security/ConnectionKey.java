package psdi.security;

import java.io.Serializable;

/**
 * Identifies the holder of a database connection: a user session (its UserInfo), or the system
 * when built with null. Copies of a UserInfo that share the key tell themselves apart by
 * secondID, the thread that made the copy.
 */
public class ConnectionKey implements Serializable
{
    private static long nextId = 1;

    private final long id;
    public long secondID = 0;
    private transient UserInfo userInfo;
    private transient Object credential;

    public ConnectionKey(UserInfo userInfo)
    {
        // Keys may be built on several threads at once; the lock keeps each id unique.
        synchronized (ConnectionKey.class)
        {
            id = nextId++;
        }
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo()
    {
        return userInfo;
    }

    public String getLoginUserName()
    {
        // A key built with null stands for the system and reports "MAXIMO" as its login user name.
        return userInfo == null ? "MAXIMO" : userInfo.getLoginUserName();
    }

    public boolean isPreview()
    {
        return userInfo != null && userInfo.isPreview();
    }

    /**
     * Makes DBManager commit (instead of roll back) the connection when it is freed.
     */
    public void setCommitOnConnectionFree(boolean commit)
    {
        commitOnFree = commit;
    }

    public boolean isCommitOnConnectionFree()
    {
        return commitOnFree;
    }

    private transient boolean commitOnFree = false;

    public void setCredential(Object credential)
    {
        this.credential = credential;
    }

    public Object getCredential()
    {
        return credential;
    }

    public boolean equals(Object o)
    {
        // Keys with the same id but a different secondID are not equal. hashCode uses only id, so
        // such keys share a hash value.
        return o instanceof ConnectionKey && ((ConnectionKey) o).id == id && ((ConnectionKey) o).secondID == secondID;
    }

    public int hashCode()
    {
        return (int) id;
    }

    public String toString()
    {
        // For example, id 12 with secondID 5 prints "12.5", and with secondID 0 it prints just
        // "12".
        return id + (secondID == 0 ? "" : "." + secondID);
    }
}
