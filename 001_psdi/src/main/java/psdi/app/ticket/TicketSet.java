package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Tickets of all classes (the TICKET object).
 */
public class TicketSet extends MboSet
{
    public TicketSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Ticket(ms);
    }

    /**
     * A ticket object of a class (SR, INCIDENT, PROBLEM) selects the tickets of its class, as Ticket.add
     * gives them.
     */
    public String appendToWhere() throws MXException, RemoteException
    {
        String where = super.appendToWhere();
        // The TICKET object itself sees every class.
        if (getName().equalsIgnoreCase("TICKET"))
            return where;
        // The TKCLASS values whose internal value is the object name. For example, an SR object
        // selects its SR classes.
        String cls = "class in (" + getTranslator().toExternalList("TKCLASS", getName()) + ")";
        // ANDed to an existing where clause, or used alone when there is none.
        return where == null || where.length() == 0 ? cls : where + " and " + cls;
    }
}
