package psdi.webclient.beans.repfacility;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * An app bean whose records may be followed up at repair facilities: the dialog
 * createWOWithRepFacility makes the follow-up with it, in this order: createFollowUp,
 * canSaveFollowUp, beforeFollowUpSave, the save, afterFollowUpSave.
 */
public interface FollowUpWithRepairFacilities
{
    /**
     * The set given holds nothing else; the follow-up is added to it.
     */
    public MboRemote createFollowUp(MboSetRemote mboSet) throws RemoteException, MXException;

    /**
     * False skips the save and both hooks around it.
     */
    public boolean canSaveFollowUp(MboRemote newWO) throws RemoteException, MXException;

    public void beforeFollowUpSave(MboRemote newWO) throws RemoteException, MXException;

    /**
     * Reached only when the save did not throw.
     */
    public void afterFollowUpSave(MboRemote newWO) throws RemoteException, MXException;
}
