/*
 * Checks each template status change by mapping the desired and current statuses to internal
 * TEMPLATESTATUS values. An unknown target fails with InvalidStatus, and a move into DRAFT from
 * any other status fails with CannotChangeStatus.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The ticket template status rules (TEMPLATESTATUS: DRAFT, ACTIVE, INACTIVE): a template never
 * goes back to DRAFT.
 */
public class TemplateStatusHandler extends StatusHandler
{
    public TemplateStatusHandler(StatefulMbo sm)
    {
        super(sm);
    }

    public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier)
        throws MXException, RemoteException
    {
        // Works on internal values, so different external names for one status compare equal.
        String to = parentMbo.getTranslator().toInternalString("TEMPLATESTATUS", desiredStatus, parentMbo);
        if (to == null)
            throw new MXApplicationException("ticket", "InvalidStatus", new Object[] { desiredStatus });
        String from = parentMbo.getTranslator().toInternalString("TEMPLATESTATUS", currentStatus, parentMbo);
        // Staying in DRAFT is allowed; for example DRAFT to ACTIVE passes, while ACTIVE to DRAFT
        // throws CannotChangeStatus.
        if (!to.equals(from) && to.equals("DRAFT"))
            throw new MXApplicationException("ticket", "CannotChangeStatus", new Object[] { currentStatus, desiredStatus });
    }
}
