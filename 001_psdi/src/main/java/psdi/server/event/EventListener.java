package psdi.server.event;

import psdi.util.MXException;

/**
 * Listens to the events of a topic (such as maximo.workorder.update). For each saved object the
 * topic calls eventValidate and preSaveEventAction before the row is written, eventAction after it
 * is written in the transaction, and postCommitEventAction after the commit.
 */
public interface EventListener
{
    /**
     * Returning false refuses the event; EventTopicTree then asks no further listeners.
     */
    public boolean eventValidate(EventMessage em) throws MXException;

    public void preSaveEventAction(EventMessage em) throws MXException;

    public void eventAction(EventMessage em) throws MXException;

    public void postCommitEventAction(EventMessage em) throws MXException;
}
