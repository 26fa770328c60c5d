/*
 * Turns every EVENTRESPONSE row the set loads into an EventResponse object, which supplies the
 * setup method that registerResponder calls.
 */
package psdi.app.eventresponse;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The event responses (EVENTRESPONSE rows).
 */
public class EventResponseSet extends MboSet
{
    public EventResponseSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new EventResponse(ms);
    }
}
