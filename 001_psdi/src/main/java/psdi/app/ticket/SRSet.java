/*
 * Service request set whose rows are SR objects; TicketSet's appendToWhere adds the class filter
 * for its object name.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Service requests (the SR object over TICKET).
 */
public class SRSet extends TicketSet implements SRSetRemote
{
    public SRSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Makes each row an SR, not a plain Ticket.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new SR(ms);
    }
}
