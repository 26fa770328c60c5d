package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The work log entries of a record (WORKLOG rows).
 */
public interface WorkLogSetRemote extends MboSetRemote
{
    /**
     * Reloads the owner's entries; true adds those of related and originating records.
     */
    public void getWorkLogForRelatedRecords(Boolean viewRelated) throws MXException, RemoteException;
}
