/*
 * Each status passed in goes through internal(), which reads a null or empty status as NEW and
 * translates any other through the ticket's status list. canChangeStatus only checks, while
 * changeStatus lets the base handler record the change before quietly stamping the ticket's
 * fields.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboConstants;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The ticket status rules (NEW, QUEUED, PENDING, INPROG, RESOLVED, CLOSED): a closed ticket keeps
 * its status and no ticket goes back to NEW. A resolved ticket gets its actual finish, a closed
 * one becomes history.
 */
public class TicketStatusHandler extends StatusHandler
{
    public TicketStatusHandler(StatefulMbo sm)
    {
        super(sm);
    }

    public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier)
        throws MXException, RemoteException
    {
        // A ticket with no status yet counts as NEW here, so "" to QUEUED passes, and "" to ""
        // passes as NEW to NEW.
        String from = internal(currentStatus);
        String to = internal(desiredStatus);
        if (to == null || to.length() == 0)
            throw new MXApplicationException("ticket", "InvalidStatus", new Object[] { desiredStatus });
        // Same-status requests return before the CLOSED and NEW rule, so CLOSED to CLOSED raises
        // no error.
        if (from.equals(to))
            return;
        if (from.equals("CLOSED") || to.equals("NEW"))
            throw new MXApplicationException("ticket", "CannotChangeStatus", new Object[] { currentStatus, desiredStatus });
    }

    public void changeStatus(String currentStatus, String desiredStatus, Date date, String memo)
        throws MXException, RemoteException
    {
        super.changeStatus(currentStatus, desiredStatus, date, memo);
        String to = internal(desiredStatus);
        long quiet = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;
        // Dates are stamped only when empty, so a ticket resumed after PENDING keeps its first
        // start. The else-if chain picks at most one stamp per change.
        if (to.equals("INPROG") && parentMbo.isNull("actualstart"))
            parentMbo.setValue("actualstart", date, quiet);
        else if (to.equals("RESOLVED") && parentMbo.isNull("actualfinish"))
            parentMbo.setValue("actualfinish", date, quiet);
        else if (to.equals("CLOSED"))
            parentMbo.setValue("historyflag", true, quiet);
    }

    private String internal(String status) throws MXException, RemoteException
    {
        if (status == null || status.length() == 0)
            return "NEW";
        return parentMbo.getTranslator().toInternalString(parentMbo.getStatusListName(), status, parentMbo);
    }
}
