/*
 * Field action for an assignment's finish date: it rejects a finish earlier than the assignment's
 * schedule date, then pushes the assignment dates to the owning work order. The work order's
 * scheduled finish becomes the latest date of the assignments. When the work order is standalone,
 * that date is widened to cover its full ASSIGNMENT set. Property mxe.skd.syncwodates decides
 * whether the scheduled start is also reset or whether the finish is only ever extended.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldAssignFinishDate extends MboValueAdapter
{
    public FldAssignFinishDate(MboValue mbv)
    {
        super(mbv);
    }
    public void action()
            throws MXException, RemoteException
    {
        Assignment assignMbo = (Assignment) getMboValue().getMbo();
        Date schedFinish = null;
        // A cleared finish date, or an assignment with no schedule date, skips the ordering check.
        if (!getMboValue().isNull())
        {
            schedFinish = getMboValue().getDate();
            if (!assignMbo.isNull("scheduledate"))
            {
                Date schedDate = assignMbo.getDate("scheduledate");
                if (schedFinish.before(schedDate))
                {
                    // throw an exception back so that it does not go through.
                    throw new MXApplicationException("workorder", "finishbeforestart");
                }
            }
        }

        // Take the latest finish date of the assignments of the wo and set it on the parent wo.
        if (!assignMbo.calledFromAssignmentManager())
        {
            AssignmentSet assignMboSet = (AssignmentSet) assignMbo.getThisMboSet();
            MboRemote theWO = assignMboSet.getOwner();
            boolean inSchedulerNoSave = false;

            // No work order update happens when the set has no owner or when the set belongs to
            // the RLASSIGN or SCHEDDM apps.
            if ((theWO != null) && !((assignMboSet.getApp() != null) && (assignMboSet.getApp().equals("RLASSIGN") || assignMboSet.getApp().equals("SCHEDDM"))))
            {
                Date existingWOSchedFinish = theWO.getDate("schedfinish");
                // The value just entered is replaced here by the latest date across this
                // assignment set.
                schedFinish = assignMboSet.getLatestDate();

                // posted while PM is generating work
                boolean pmpmwogen =  MXServer.getBulletinBoard().isPosted("PM.GeneratingWork");
                MboRemote woowner = theWO.getOwner();
                // Only a work order outside any app, with no owner, and not during PM work
                // generation has its full ASSIGNMENT set checked as well.
                if ((theWO.getThisMboSet().getApp() == null) && (woowner == null) && !pmpmwogen) //not from an app, not owned and not pm
                {
                   // run the routine to find max finish date
                    long curassignmentid = assignMbo.getUniqueIDValue();
                    AssignmentSet allassignmentSet = (AssignmentSet) theWO.getMboSet("ASSIGNMENT");
                    for(int i = 0; allassignmentSet.getMbo(i) != null; i++)
                   {
                        MboRemote assignment = allassignmentSet.getMbo(i);
                        long assignid =  assignment.getLong("assignmentid");
                        if((assignid ==curassignmentid) && inSchedulerNoSave)
                        {
                            assignment.setValue( "finishdate", schedFinish,3L);
                            allassignmentSet.setFlag(8L, true);
                        }
                    }
                    Date allschedFinish = allassignmentSet.getLatestDate();
                    // The full set's date wins when it is later or when the current set gave none;
                    // if both are null, nothing is written to the work order.
                    if (((schedFinish == null) || ((schedFinish != null) && (allschedFinish != null) && (allschedFinish.after(schedFinish)))))
                    {
                        schedFinish = allschedFinish;
                    }
                }

               //get the configuration to set the schedulestart or not.
                boolean syncWODates = true;
                String setWOSyncDates = MXServer.getMXServer().getProperty("mxe.skd.syncwodates");
                if (setWOSyncDates != null)
                {
                    // Only "0" or "false" (any case) turns syncing off; an unset or different
                    // value keeps it on.
                    if (setWOSyncDates.equals("0") || setWOSyncDates.equalsIgnoreCase("false"))
                    {
                        syncWODates = false;
                    }
                }
                if (schedFinish != null)
                {
                    if (!syncWODates)
                    {
                        // Without syncing, the work order's finish only moves later, never
                        // earlier.
                        if (existingWOSchedFinish==null || schedFinish.after(existingWOSchedFinish))
                        {
                            // Flags 3L are used while the reschedulingAssignments bulletin is
                            // posted, and NOACCESSCHECK otherwise.
                            if (MXServer.getBulletinBoard().isPosted("reschedulingAssignments")) {
                                theWO.setValue("schedfinish", schedFinish,3L);
                            }
                            else {
                                theWO.setValue("schedfinish", schedFinish,NOACCESSCHECK);
                            }
                        }
                            
                        
                    }
                    else
                    {
                        // With syncing on, the work order takes the set's earliest date as its
                        // start and the latest as its finish, even when that moves the finish
                        // earlier.
                        Date schedStart = assignMboSet.getEarliestDate();
                        if (schedStart != null)
                        {
                            theWO.setValue("schedstart", schedStart,3L);
                        }
                        theWO.setValue("schedfinish", schedFinish, NOACCESSCHECK);
                    }
                }
            }
        }
    }
}
