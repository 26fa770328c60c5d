package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A record related to a ticket or work order (a RELATEDRECORD row).
 */
public interface RelatedRecordRemote extends MboRemote
{
    /**
     * Relates the owning ticket to globalTicket and records the global ticket on it.
     */
    public void relateGlobal(MboRemote globalTicket) throws MXException, RemoteException;
}
