package psdi.app.eventresponse;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The EVENTRESPONSE service: records which actions answer an event of a record.
 */
public interface EventResponseServiceRemote extends AppServiceRemote
{
    /**
     * Records that the event (a topic name, '*' matching the rest) of the source record is
     * answered by the actions (ACTION names, null for none) for the reference and target records.
     */
    public MboRemote registerResponder(MboRemote source, MboRemote ref, MboRemote target, String eventName, String validateActionId,
        String preSaveActionId, String eventActionId, String postCommitActionId) throws MXException, RemoteException;
}
