/*
 * Declares the calls clients make on the ticket service. Each takes the ticket it acts on, except
 * createTicket, which takes a class, a template id and a user, and every call can throw
 * MXException or RemoteException.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The ticket service (TICKET).
 */
public interface TicketServiceRemote extends AppServiceRemote
{
    public void changeStatus(TicketRemote ticket, String status, Date date, String memo) throws MXException, RemoteException;

    public void createNewWorkorder(TicketRemote ticket) throws MXException, RemoteException;

    public void createWorkorder(TicketRemote ticket, String siteid) throws MXException, RemoteException;

    public MboSetRemote getWorkLog(MboRemote ticket, Boolean viewSR) throws MXException, RemoteException;

    /**
     * applyOwner and applyOwnerGroup take the ticket as MboRemote, unlike the TicketRemote of the
     * status and work order calls.
     */
    public void applyOwner(MboRemote ticket, String owner) throws MXException, RemoteException;

    public void applyOwnerGroup(MboRemote ticket, String ownergroup) throws MXException, RemoteException;

    public MboRemote createTicket(String ticketClass, String templateID, UserInfo userInfo) throws MXException, RemoteException;
}
