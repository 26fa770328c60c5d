package psdi.webclient.beans.repfacility;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The dialog createWOWithRepFacility: the follow-up of the app's record, made by the app's bean,
 * takes its repair facility here; OK saves it through the app's bean.
 */
public class CreateWOWithRepFacilityBean extends DataBean
{
    private FollowUpWithRepairFacilities followUp()
    {
        return (FollowUpWithRepairFacilities) app.getAppBean();
    }

    /**
     * The follow-up, new in a set of its own (createFollowUp): Cancel drops it.
     */
    protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
    {
        if (mboSetRemote == null)
        {
            MboSetRemote set = getMXSession().getMboSet("WORKORDER");
            // 1=2 matches no row, so the set holds only the follow-up the app's bean adds.
            set.setWhere("1=2");
            followUp().createFollowUp(set);
            mboSetRemote = set;
            // The new follow-up is the current row of the dialog.
            currentRow = 0;
        }
        return mboSetRemote;
    }

    /**
     * Saves the follow-up when the app's bean allows, after its work before the save, and lets
     * the app's bean show it.
     */
    public int execute() throws MXException, RemoteException
    {
        MboRemote newWO = getMbo();
        // When the app's bean refuses, nothing is saved and the dialog still reports the event
        // handled.
        if (newWO != null && followUp().canSaveFollowUp(newWO))
        {
            followUp().beforeFollowUpSave(newWO);
            // Saves the follow-up's own set, not the app's records.
            newWO.getThisMboSet().save();
            followUp().afterFollowUpSave(newWO);
        }
        return EVENT_HANDLED;
    }
}
