/*
 * Remote calls on a status-bearing object: read its internal status, list or test statuses, then
 * change to one.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;

/**
 * A business object with a status that changes through its status handler.
 */
public interface StatefulMboRemote extends MboRemote
{
    public void changeStatus(String status, Date date, String memo) throws MXException, RemoteException;

    /**
     * An accessModifier of zero, which the three-argument form passes, runs the authorization
     * check; the NOACCESSCHECK bit skips it.
     */
    public void changeStatus(String status, Date date, String memo, long accessModifier) throws MXException, RemoteException;

    public String getInternalStatus() throws MXException, RemoteException;

    public MboSetRemote getValidStatusList() throws MXException, RemoteException;

    /**
     * Returns false rather than throwing when the handler refuses the change.
     */
    public boolean canChangeStatus(String status) throws MXException, RemoteException;

    public void setOnListTab(boolean onListTab) throws RemoteException;

    public void setTargetStatusOption(String option) throws RemoteException;
}
