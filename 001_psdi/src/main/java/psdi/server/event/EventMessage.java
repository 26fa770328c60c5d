package psdi.server.event;

/**
 * An event of a topic: its name and the object it is about.
 */
public class EventMessage
{
    private String eventName;
    private Object eventObject;

    /**
     * The event name is the topic exactly as the caller gave it, not lowercased.
     */
    public EventMessage(String eventName, Object eventObject)
    {
        this.eventName = eventName;
        this.eventObject = eventObject;
    }

    public String getEventName()
    {
        return eventName;
    }

    public Object getEventObject()
    {
        return eventObject;
    }
}
