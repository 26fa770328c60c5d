package psdi.app.workorder.virtual;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;

import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import psdi.app.common.virtual.ChangeStatusSet;
import psdi.app.workorder.WORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.txn.MXTransaction;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.SqlFormat;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The change status dialog of work orders: its row holds the new status, the date and the memo.
 * The work orders of a list whose change fails are kept (by id) and warned of, so that what
 * follows the change (a report of the changed work orders) leaves them out.
 */
public class WOChangeStatusSet extends ChangeStatusSet implements WOChangeStatusSetRemote
{
    /**
     * Work order ids (workorderid) whose change failed in a list change. Entries build up across
     * runs until clearFailedWOChangeStatusRecord is called.
     */
    private ArrayList<Long> failedWOChangeStatusRecord = new ArrayList<Long>();

    /** The report to run on the changed work orders, as the dialog asked for it. */
    private ReportParameterData reportParameterData = null;

    /** Whether the user agreed to cancel the work orders that PMs generated. */
    private boolean pmWOCancelUserListResponse = false;

    public WOChangeStatusSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
        setupOnFirstUse = true;
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new NonPersistentMbo(ms);
    }

    protected MboSetRemote getMboIntoSet(MboRemote wo) throws MXException, RemoteException
    {
        // Each work order gets a fresh set of its own, so each one is saved, and can fail, apart
        // from the others.
        MboSetRemote woSet = getMboServer().getMboSet("WORKORDER", getUserInfo());
        SqlFormat sqf = new SqlFormat(wo, "workorderid = :workorderid");
        woSet.setWhere(sqf.format());
        return woSet;
    }

    protected void changeMboStatus(MboRemote wo, MboRemote param) throws MXException, RemoteException
    {
        ((WORemote) wo).changeStatus(param.getString("status"), param.getDate("asofdate"), param.getString("memo"));
    }

    /**
     * Changes each work order on its own. The one work order the dialog was opened on is refused
     * as an error; of a list, one that fails is recorded and warned of (on the list's set), and the
     * others go on.
     */
    protected void changeStatusOnEnumeration(Enumeration enumit, Mbo param) throws MXException, RemoteException
    {
        while (enumit.hasMoreElements())
        {
            MboRemote wo = (MboRemote) enumit.nextElement();
            MboSetRemote changeSet = getMboIntoSet(wo);
            MboRemote changeWO = changeSet.getMbo(0);
            // A work order that can no longer be found is skipped.
            if (changeWO == null)
                continue;
            try
            {
                changeMboStatus(changeWO, param);
                changeSet.save();
            }
            catch (MXException e)
            {
                // The list the owner belongs to. With no selection, the change was for the single
                // record, and the error goes back to the user.
                MboSetRemote list = getOwner().getThisMboSet();
                if (list.getSelection() == null || list.getSelection().isEmpty())
                    throw e;
                // The id is taken from the enumerated work order, not from the copy that failed.
                failedWOChangeStatusRecord.add(wo.getLong("workorderid"));
                list.addWarning(e);
            }
        }
    }

    /**
     * The dialog's OK saves the work order it was opened from, and with it this set: the status
     * change is done then.
     */
    public void saveTransaction(MXTransaction txn) throws MXException, RemoteException
    {
        super.saveTransaction(txn);
        MboRemote param = getMbo(0);
        // Runs only while a status is still set. execute() clears it, so a second save changes
        // nothing.
        if (param != null && !param.isNull("status"))
            execute();
    }

    /**
     * Changes the status; the row then keeps the status applied in WOSTATUS and no longer holds
     * one to apply, so that a later save does not change it again.
     */
    public void execute() throws MXException, RemoteException
    {
        super.execute();
        MboRemote param = getMbo(0);
        if (param != null && !param.isNull("status"))
        {
            // Order matters: the status is copied to WOSTATUS before it is cleared. The flags skip
            // access checks, validation and actions on the dialog row.
            param.setValue("wostatus", param.getString("status"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            param.setValueNull("status", NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and clears.
     */
    public ArrayList getFailedWOChangeStatusRecord()
    {
        return failedWOChangeStatusRecord;
    }

    public void clearFailedWOChangeStatusRecord()
    {
        failedWOChangeStatusRecord.clear();
    }

    public void setReportParameterData(ReportParameterData parameterData)
    {
        reportParameterData = parameterData;
    }

    public void setPMWOCancelUserListResponse(boolean response)
    {
        pmWOCancelUserListResponse = response;
    }
}
