package psdi.app.sla;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The SLA status rules (SLASTATUS: DRAFT, ACTIVE, INACTIVE): no SLA goes back to DRAFT, and one
 * becomes active only when its criteria and escalation are valid.
 */
public class SLAStatusHandler extends StatusHandler
{
    public SLAStatusHandler(StatefulMbo sm)
    {
        super(sm);
    }

    public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier)
        throws MXException, RemoteException
    {
        // Statuses are compared by internal value, so synonyms match. An unknown desired status is
        // refused.
        String to = parentMbo.getTranslator().toInternalString("SLASTATUS", desiredStatus, parentMbo);
        if (to == null)
            throw new MXApplicationException("sla", "InvalidStatus", new Object[] { desiredStatus });
        String from = parentMbo.getTranslator().toInternalString("SLASTATUS", currentStatus, parentMbo);
        // Staying in the same internal status needs no checks, even for DRAFT.
        if (to.equals(from))
            return;
        // Moving to DRAFT is refused from any other status.
        if (to.equals("DRAFT"))
            throw new MXApplicationException("sla", "CannotChangeStatus", new Object[] { currentStatus, desiredStatus });
        ((SLA) parentMbo).statusValidate(desiredStatus);
    }
}
