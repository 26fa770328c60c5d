package psdi.app.ticket;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

/**
 * A ticket (a TICKET row: service request, incident or problem).
 */
public interface TicketRemote extends StatefulMboRemote
{
    /**
     * Makes and saves a work order from the ticket; answers the related record, then the work
     * order.
     */
    public Vector createWorkorder() throws MXException, RemoteException;

    /**
     * Also clears the owner group.
     */
    public void applyOwner(String owner) throws MXException, RemoteException;

    /**
     * Leaves owner and owner group unchanged.
     */
    public void applyAssignedOwnerGroup(String ownerGroup) throws MXException, RemoteException;
}
