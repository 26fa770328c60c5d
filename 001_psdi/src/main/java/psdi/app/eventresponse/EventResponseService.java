/*
 * Creates and saves event response records, each naming the actions that answer one event of a
 * source record.
 */
package psdi.app.eventresponse;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The EVENTRESPONSE service: event responses are EVENTRESPONSE rows (EventResponse.setup).
 */
public class EventResponseService extends AppService implements EventResponseServiceRemote
{
    public EventResponseService() throws RemoteException
    {
        super();
    }

    /**
     * The parameterless constructor passes no server to the parent class.
     */
    public EventResponseService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    public MboRemote registerResponder(MboRemote source, MboRemote ref, MboRemote target, String eventName, String validateActionId,
        String preSaveActionId, String eventActionId, String postCommitActionId) throws MXException, RemoteException
    {
        // The set is opened as the source record's user.
        MboSetRemote responses = getMboSet("EVENTRESPONSE", source.getUserInfo());
        // The new row is assumed to be an EventResponse, since setup is declared there.
        EventResponse er = (EventResponse) responses.add();
        er.setup(source, ref, target, eventName, validateActionId, preSaveActionId, eventActionId, postCommitActionId);
        // The row is committed before returning, so the registration persists even if the caller
        // saves nothing.
        responses.save();
        return er;
    }
}
