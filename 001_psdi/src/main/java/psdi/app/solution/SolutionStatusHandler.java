/*
 * Checks solution status changes by their internal SOLUTIONSTATUS values: a target that doesn't
 * translate is refused, and so is any move into DRAFT from another status.
 */
package psdi.app.solution;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The solution status rules (SOLUTIONSTATUS: DRAFT, ACTIVE, INACTIVE): a solution never goes back
 * to DRAFT.
 */
public class SolutionStatusHandler extends StatusHandler
{
    public SolutionStatusHandler(StatefulMbo sm)
    {
        super(sm);
    }

    public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier)
        throws MXException, RemoteException
    {
        // A null translation means the desired value matches no SOLUTIONSTATUS value.
        String to = parentMbo.getTranslator().toInternalString("SOLUTIONSTATUS", desiredStatus, parentMbo);
        if (to == null)
            throw new MXApplicationException("solution", "InvalidStatus", new Object[] { desiredStatus });
        String from = parentMbo.getTranslator().toInternalString("SOLUTIONSTATUS", currentStatus, parentMbo);
        // DRAFT to DRAFT passes because from equals to, but ACTIVE to DRAFT throws; every other
        // move passes.
        if (!to.equals(from) && to.equals("DRAFT"))
            throw new MXApplicationException("solution", "CannotChangeStatus", new Object[] { currentStatus, desiredStatus });
    }
}
