package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The inspection form status rules (INSPECTFORMSTATUS: DRAFT, PNDREV, ACTIVE, INACTIVE, REVISED):
 * a revised form keeps its status, and no form goes back to DRAFT or PNDREV.
 */
public class InspectionFormStatusHandler extends StatusHandler
{
    public InspectionFormStatusHandler(StatefulMbo sm)
    {
        super(sm);
    }

    public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier)
        throws MXException, RemoteException
    {
        // Both statuses are compared by internal value, so different labels for one status count
        // as the same.
        String to = parentMbo.getTranslator().toInternalString("INSPECTFORMSTATUS", desiredStatus, parentMbo);
        if (to == null)
            throw new MXApplicationException("inspection", "InvalidStatus", new Object[] { desiredStatus });
        String from = parentMbo.getTranslator().toInternalString("INSPECTFORMSTATUS", currentStatus, parentMbo);
        // Setting the current status again is always allowed, even for REVISED, DRAFT or PNDREV.
        if (to.equals(from))
            return;
        // Any other change from REVISED, and any move to DRAFT or PNDREV, is refused. Every other
        // change passes.
        if ("REVISED".equals(from) || to.equals("DRAFT") || to.equals("PNDREV"))
            throw new MXApplicationException("inspection", "CannotChangeStatus", new Object[] { currentStatus, desiredStatus });
    }
}
