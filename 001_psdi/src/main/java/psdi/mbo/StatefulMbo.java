package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * An object with a status (attribute STATUS, values of its status list's synonym domain) that
 * changes through its status handler, each change recorded in its status history (STATUS,
 * CHANGEDATE, CHANGEBY, MEMO where the history has them).
 */
public abstract class StatefulMbo extends Mbo implements StatefulMboRemote
{
    public StatefulMbo(MboSet ms)
    {
        super(ms);
    }

    protected abstract StatusHandler getStatusHandler();

    protected abstract MboSetRemote getStatusHistory() throws MXException, RemoteException;

    /**
     * The synonym domain of the statuses.
     */
    public abstract String getStatusListName();

    public String getStatus() throws MXException, RemoteException
    {
        return getString("status");
    }

    public String getInternalStatus() throws MXException, RemoteException
    {
        return getTranslator().toInternalString(getStatusListName(), getString("status"), this);
    }

    public void changeStatus(String status, Date date, String memo) throws MXException, RemoteException
    {
        changeStatus(status, date, memo, 0L);
    }

    /**
     * Changes the status: refuses a status that is no value of the status attribute's domain
     * (before the handler reads it), checks the user's authorization (unless NOACCESSCHECK) and
     * the change, makes it, records it in the history and updates the object for the new status.
     */
    public void changeStatus(String status, Date date, String memo, long accessModifier) throws MXException, RemoteException
    {
        checkStatusValue(status);
        String current = getString("status");
        StatusHandler h = getStatusHandler();
        // Only the NOACCESSCHECK bit skips the authorization check. The handler's canChangeStatus
        // check always runs.
        if ((accessModifier & NOACCESSCHECK) == 0)
            h.checkStatusChangeAuthorization(status);
        h.canChangeStatus(current, status, accessModifier);
        // A null date means the server's date. The same value goes into STATUSDATE and the
        // history's CHANGEDATE, so the two always agree.
        Date when = date == null ? MXServer.getMXServer().getDate() : date;
        h.changeStatus(current, status, when, memo);
        // Status date and history fields are set without the access check and without validation
        // or action.
        long quiet = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;
        // STATUSDATE is set only on objects whose entity has that attribute.
        if (getMboSetInfo().getMboValueInfo("STATUSDATE") != null)
            setValue("statusdate", when, quiet);
        MboSetRemote history = getStatusHistory();
        // An object with no history (null) records nothing.
        if (history != null)
        {
            MboRemote row = history.add(NOACCESSCHECK);
            MboSetInfo hi = history.getMboSetInfo();
            row.setValue("status", status, quiet);
            if (hi.getMboValueInfo("CHANGEDATE") != null)
                row.setValue("changedate", when, quiet);
            if (hi.getMboValueInfo("CHANGEBY") != null)
                row.setValue("changeby", getUserInfo().getUserName(), quiet);
            if (hi.getMboValueInfo("MEMO") != null)
                row.setValue("memo", memo, quiet);
        }
        // Runs after the status is set and the history row is added, so the update sees the new
        // status.
        h.updateMboForStatus(status);
    }

    /**
     * Refuses a status that is no value of the status attribute's domain (BMXAA0001E).
     */
    protected void checkStatusValue(String status) throws MXException, RemoteException
    {
        String domain = getMboValue("status").getMboValueInfo().domainId;
        // A status attribute without a domain accepts any value. A null status or one that is not
        // in the domain translates to null and is refused.
        if (domain != null && getTranslator().toInternalString(domain, status, this) == null)
            throw new MXApplicationException("system", "notvalid", new Object[] { getMboValue("status").getColumnTitle(), status });
    }

    /**
     * True when the handler lets the object change to the status.
     */
    public boolean canChangeStatus(String status) throws MXException, RemoteException
    {
        try
        {
            // Any MXException from the handler means false. A RemoteException is still thrown.
            getStatusHandler().canChangeStatus(getString("status"), status, 0L);
            return true;
        }
        catch (MXException e)
        {
            return false;
        }
    }

    /**
     * The statuses of the status list (its synonym domain rows).
     */
    public MboSetRemote getValidStatusList() throws MXException, RemoteException
    {
        MboSetRemote list = getMboServer().getMboSet("SYNONYMDOMAIN", getUserInfo());
        list.setWhere("domainid = '" + SqlFormat.getSQLString(getStatusListName()) + "'");
        return list;
    }

    /**
     * Refuses the change to the internal status when the handler refuses it.
     */
    public void canChangeMaxStatus(String maxStatus) throws MXException, RemoteException
    {
        // The internal status is turned into its default external value first. With no synonym
        // row, the internal value itself is passed on.
        getStatusHandler().canChangeStatus(getString("status"),
            getTranslator().toExternalDefaultValue(getStatusListName(), maxStatus, this), 0L);
    }

    /**
     * The statuses the object may change to.
     */
    public MboSetRemote getStatusList() throws MXException, RemoteException
    {
        MboSetRemote list = getValidStatusList();
        filterByValidStatusList(true, list);
        return list;
    }

    /**
     * Takes out of the list (of synonym domain rows) the statuses the object may not change to.
     */
    public void filterByValidStatusList(boolean removeInvalid, MboSetRemote list) throws MXException, RemoteException
    {
        // When false, the list stays exactly as given.
        if (!removeInvalid)
            return;
        // The index moves on only when a row is kept, because remove shifts the next row into i.
        // The loop stops at the first missing row.
        for (int i = 0; list.getMbo(i) != null;)
        {
            if (canChangeStatus(list.getMbo(i).getString("value")))
                i++;
            else
                list.remove(i);
        }
    }

    /**
     * Only stored by this class.
     */
    private boolean onListTab = false;
    private String targetStatusOption = null;

    /**
     * Tells the object whether it is changed from an application's list tab.
     */
    public void setOnListTab(boolean onListTab)
    {
        this.onListTab = onListTab;
    }

    public void setTargetStatusOption(String option)
    {
        targetStatusOption = option;
    }
}
