/*
 * Keeps the listeners of each topic in registration order, under the lowercased topic name, with
 * ids from one counter. register, unregister and the listener snapshot are synchronized on the
 * tree. The four dispatch methods loop over a copy, so a listener may register or unregister
 * during dispatch. Each dispatch builds one EventMessage that every listener of the topic
 * receives.
 */
package psdi.server.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import psdi.util.MXException;

/**
 * The event topics of the server, by name (maximo.OBJECT.add, .update, .delete). A listener
 * registered on a topic gets its events; register answers an id for unregister.
 */
public class EventTopicTree
{
    private HashMap<String, LinkedHashMap<Integer, EventListener>> topics = new HashMap<String, LinkedHashMap<Integer, EventListener>>();
    /**
     * Ids are unique across all topics and start at 1. The counter only grows, so an unregistered
     * id is not handed out again.
     */
    private int nextId = 1;

    public synchronized int register(String topic, EventListener listener)
    {
        // Topic names ignore case: "Maximo.WorkOrder.Update" and "maximo.workorder.update" share
        // one listener map.
        String t = topic.toLowerCase();
        if (!topics.containsKey(t))
            topics.put(t, new LinkedHashMap<Integer, EventListener>());
        int id = nextId++;
        topics.get(t).put(id, listener);
        return id;
    }

    public synchronized void unregister(String topic, int id) throws MXException
    {
        LinkedHashMap<Integer, EventListener> l = topics.get(topic.toLowerCase());
        // An unknown topic or id is ignored. A topic whose last listener is removed keeps its
        // empty map.
        if (l != null)
            l.remove(id);
    }

    private synchronized List<EventListener> listeners(String topic)
    {
        LinkedHashMap<Integer, EventListener> l = topics.get(topic.toLowerCase());
        // A copy, so callers iterate without holding the lock; an unknown topic gives an empty
        // list.
        return l == null ? new ArrayList<EventListener>() : new ArrayList<EventListener>(l.values());
    }

    public boolean hasListeners(String topic)
    {
        return !listeners(topic).isEmpty();
    }

    /**
     * Asks each listener to validate the event; false when one refuses it.
     */
    public boolean eventValidate(String topic, Object eventObject) throws MXException
    {
        EventMessage em = new EventMessage(topic, eventObject);
        // Stops at the first refusal, so later listeners are not asked. A listener's exception
        // ends this loop and every other dispatch loop too.
        for (EventListener l : listeners(topic))
            if (!l.eventValidate(em))
                return false;
        return true;
    }

    public void preSaveEventAction(String topic, Object eventObject) throws MXException
    {
        EventMessage em = new EventMessage(topic, eventObject);
        for (EventListener l : listeners(topic))
            l.preSaveEventAction(em);
    }

    public void eventAction(String topic, Object eventObject) throws MXException
    {
        EventMessage em = new EventMessage(topic, eventObject);
        for (EventListener l : listeners(topic))
            l.eventAction(em);
    }

    public void postCommitEventAction(String topic, Object eventObject) throws MXException
    {
        EventMessage em = new EventMessage(topic, eventObject);
        for (EventListener l : listeners(topic))
            l.postCommitEventAction(em);
    }
}
