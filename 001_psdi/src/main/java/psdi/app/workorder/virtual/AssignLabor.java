package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.util.MXException;

/**
 * The criteria to find labor for an assignment (ASSIGNLABOR): craft, skill level, vendor,
 * contract, work location, site, organization, a date range, and whether labor already assigned in
 * it is shown. The first time through they default from the assignment that owns them.
 */
public class AssignLabor extends NonPersistentMbo
{
    /**
     * setFirstTimeThrough(false) stops the defaulting on later adds.
     */
    private boolean firstTimeThrough = true;

    public AssignLabor(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    public void add() throws MXException, RemoteException
    {
        super.add();
        MboRemote assignment = getOwner();
        // Defaults only on the first add and only when owned by an assignment.
        if (!firstTimeThrough || assignment == null || !assignment.isBasedOn("ASSIGNMENT"))
            return;
        // Each criterion is copied only when the assignment has it, without validation or action.
        String[] attrs = { "craft", "skilllevel", "vendor", "contractnum", "siteid", "orgid" };
        for (String a : attrs)
            if (!assignment.isNull(a))
                setValue(a, assignment.getString(a), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        // The range is the one scheduled day: both ends take the schedule date.
        if (!assignment.isNull("scheduledate"))
        {
            setValue("fromdate", assignment.getDate("scheduledate"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            setValue("todate", assignment.getDate("scheduledate"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        }
    }

    public void setFirstTimeThrough(boolean firstTimeThrough)
    {
        this.firstTimeThrough = firstTimeThrough;
    }
}
