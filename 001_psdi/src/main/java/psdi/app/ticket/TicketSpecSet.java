package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The specifications of a ticket (TICKETSPEC rows).
 */
public class TicketSpecSet extends MboSet
{
    public TicketSpecSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The description the specifications were made for: the ticket takes it when it has none.
     */
    public void setDescGenerated(String description) throws MXException, RemoteException
    {
        MboRemote ticket = getOwner();
        // With no owner, an owner that already has a description, or a null description, nothing
        // changes.
        if (ticket != null && ticket.isNull("description") && description != null)
            ticket.setValue("description", description, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }
}
