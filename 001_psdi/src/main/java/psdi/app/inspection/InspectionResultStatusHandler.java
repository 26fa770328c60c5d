package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The inspection result status rules (INSPRESULTSTATUS: PENDING, INPROG, REVIEW, COMPLETED, CAN):
 * a completed or cancelled result keeps its status, and none goes back to PENDING.
 */
public class InspectionResultStatusHandler extends StatusHandler
{
    public InspectionResultStatusHandler(StatefulMbo sm)
    {
        super(sm);
    }

    public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier)
        throws MXException, RemoteException
    {
        // Both statuses are compared as internal values, so any synonym of a status counts as that
        // status.
        String to = parentMbo.getTranslator().toInternalString("INSPRESULTSTATUS", desiredStatus, parentMbo);
        // A desired status that is not in INSPRESULTSTATUS is refused before any other rule.
        if (to == null)
            throw new MXApplicationException("inspection", "InvalidStatus", new Object[] { desiredStatus });
        String from = parentMbo.getTranslator().toInternalString("INSPRESULTSTATUS", currentStatus, parentMbo);
        // Setting the status a result already has is always allowed, even for a completed or
        // cancelled one.
        if (to.equals(from))
            return;
        // The null-safe checks let an unknown current status through, but the move to PENDING is
        // still refused.
        if ("COMPLETED".equals(from) || "CAN".equals(from) || to.equals("PENDING"))
            throw new MXApplicationException("inspection", "CannotChangeStatus", new Object[] { currentStatus, desiredStatus });
    }
}
