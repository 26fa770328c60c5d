/*
 * Service request as seen remotely; newWorkLog returns a new work log entry for it.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A service request.
 */
public interface SRRemote extends TicketRemote
{
    public MboRemote newWorkLog() throws MXException, RemoteException;
}
