package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A service request: a ticket of class SR (statuses SRSTATUS).
 */
public class SR extends Ticket implements SRRemote
{
    public SR(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Adds a work log entry to this service request, by the current user now; the user writes
     * its description (the solution search's service log).
     */
    public MboRemote newWorkLog() throws MXException, RemoteException
    {
        // The entry carries this request's key, class, site and organization, so it belongs to
        // this service request.
        MboRemote entry = getMboSet("WORKLOG").add();
        entry.setValue("recordkey", getString("ticketid"), NOACCESSCHECK);
        entry.setValue("class", getString("class"), NOACCESSCHECK);
        entry.setValue("siteid", getString("siteid"), NOACCESSCHECK);
        entry.setValue("orgid", getString("orgid"), NOACCESSCHECK);
        // The user and the server date are set without access checks, so they are filled even
        // where the user could not edit them.
        entry.setValue("createby", getUserInfo().getUserName(), NOACCESSCHECK);
        entry.setValue("createdate", MXServer.getMXServer().getDate(), NOACCESSCHECK);
        return entry;
    }
}
