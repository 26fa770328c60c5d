package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;

/**
 * The status rules of a stateful object: who may change it to a status, whether it may change,
 * and what the change does. The object's class gives its own handler (getStatusHandler).
 */
public class StatusHandler
{
    protected StatefulMbo parentMbo;

    /**
     * The checks of this base class refuse nothing and updateMboForStatus changes nothing. Every
     * change is allowed.
     */
    public StatusHandler(StatefulMbo sm)
    {
        this.parentMbo = sm;
    }

    public StatefulMbo getMbo()
    {
        return parentMbo;
    }

    /**
     * Refuses the change when the user may not make it.
     */
    public void checkStatusChangeAuthorization(String desiredStatus) throws MXException, RemoteException
    {
    }

    /**
     * Refuses the change when the object may not go from the current to the desired status.
     */
    public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier)
        throws MXException, RemoteException
    {
    }

    /**
     * Makes the change: sets the status.
     */
    public void changeStatus(String currentStatus, String desiredStatus, Date date, String memo)
        throws MXException, RemoteException
    {
        // Only the access check is skipped, so the status field's own validation and action still
        // run.
        parentMbo.setValue("status", desiredStatus, MboConstants.NOACCESSCHECK);
    }

    /**
     * Updates the object after the change (field flags that follow the status).
     */
    public void updateMboForStatus(String status) throws MXException, RemoteException
    {
    }
}
