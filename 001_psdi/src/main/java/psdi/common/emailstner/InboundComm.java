package psdi.common.emailstner;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An inbound communication (an INBOUNDCOMM row). While the listener processes it, it keeps the
 * format found in its body (0 free form, 1 formatted text, 2 XML), the action, the values and
 * query of a formatted mail, and the application whose security applies.
 */
public class InboundComm extends Mbo implements InboundCommRemote
{
    /**
     * Starts as free form (0) until the listener sets a format.
     */
    private int formatMode = 0;
    private String freeFormAction = null;
    private String queryWhereClause = null;
    private String resultColumn = null;
    private Hashtable attrHash = null;
    private String appName = null;

    public InboundComm(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    public int getFormatMode()
    {
        return formatMode;
    }

    public void setFormatMode(int formatMode)
    {
        this.formatMode = formatMode;
    }

    /**
     * How the sender is checked: 1 when the mail is recorded for the sender's own user, whose
     * security applies, else 0 (the listener's run-as user).
     */
    public int getSenderSecurityType() throws MXException, RemoteException
    {
        String person = getUserInfo().getPersonId();
        // Compared ignoring case. A user with no person id always gets 0.
        return person != null && person.equalsIgnoreCase(getString("personid")) ? 1 : 0;
    }

    public String getFreeFormAction()
    {
        return freeFormAction;
    }

    public void setFreeFormAction(String action)
    {
        freeFormAction = action;
    }

    public String getQueryWhereClause()
    {
        return queryWhereClause;
    }

    public void setQueryWhereClause(String where)
    {
        queryWhereClause = where;
    }

    public String getResultColumn()
    {
        return resultColumn;
    }

    public void setResultColumn(String columns)
    {
        resultColumn = columns;
    }

    /**
     * Returns the stored table itself, so changes the caller makes are seen here.
     */
    public Hashtable getAttrHash()
    {
        return attrHash;
    }

    public void setAttrHash(Hashtable attrs)
    {
        attrHash = attrs;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String app)
    {
        appName = app;
    }
}
