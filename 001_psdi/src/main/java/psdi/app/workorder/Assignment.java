package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A labor or crew assignment of a work order (ASSIGNMENT): who works on it, from when and for how
 * many hours, and its status (ASSTAT: ASSIGNED, STARTED, INTERRUPTED, COMPLETE).
 */
public class Assignment extends Mbo implements AssignmentRemote
{
    public Assignment(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * A new assignment of a set given a work order as its owner (as the work assignment actions
     * give it) is that work order's.
     */
    public void add() throws MXException, RemoteException
    {
        super.add();
        MboRemote owner = getOwner();
        // A work order number set before add is kept. Owners of other objects leave it empty.
        if (owner != null && owner.isBasedOn("WORKORDER") && isNull("wonum"))
            setValue("wonum", owner.getString("wonum"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    /**
     * The finish date: the schedule date plus the labor hours.
     */
    public void calcFinishDate() throws MXException, RemoteException
    {
        // Without both a schedule date and hours, the finish date is left as it was.
        if (isNull("scheduledate") || isNull("laborhrs"))
            return;
        // Hours become milliseconds: 1.5 hours are 5,400,000 ms. The cast drops any fraction of a
        // millisecond.
        long millis = (long) (getDouble("laborhrs") * 3600000L);
        setValue("finishdate", new Date(getDate("scheduledate").getTime() + millis), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    /**
     * True when the assignment is worked on from the assignment manager (its set belongs to a work
     * manager assignment), which keeps the work order's dates itself.
     */
    public boolean calledFromAssignmentManager() throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        return owner != null && owner.isBasedOn("WMASSIGNMENT");
    }

    /**
     * Sets the status, to the default value of the internal status.
     */
    void setAssignStatus(String maxStatus) throws MXException, RemoteException
    {
        // Only the access check is skipped here, so the status field's validation and actions
        // still run.
        setValue("status", getTranslator().toExternalDefaultValue("ASSTAT", maxStatus, this), NOACCESSCHECK);
    }

    /**
     * Completes the assignment: status COMPLETE, finished now unless a finish date is set; saved
     * at once when asked.
     */
    public void completeAssignment(boolean save) throws MXException, RemoteException
    {
        setAssignStatus("COMPLETE");
        // A finish date already set is kept.
        if (isNull("finishdate"))
            setValue("finishdate", MXServer.getMXServer().getDate(), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        if (save)
            getThisMboSet().save();
    }
}
