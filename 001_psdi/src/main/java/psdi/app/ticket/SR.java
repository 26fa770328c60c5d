package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A service request: a ticket of class SR (statuses SRSTATUS).
 */
public class SR extends Ticket
{
    public SR(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
