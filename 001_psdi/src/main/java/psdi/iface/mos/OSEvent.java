package psdi.iface.mos;

import psdi.mbo.MboRemote;

/**
 * An event on a record of an object structure: the structure, the event's name, the action
 * (such as Add or Update), the structure's root record and the event's data (may be null).
 */
public class OSEvent
{
	private final String osName;
	private final String eventName;
	private final String action;
	private final MboRemote osRootMbo;
	private final byte[] data;

	public OSEvent(String osName, String eventName, String action, MboRemote osRootMbo, byte[] data)
	{
		this.osName = osName;
		this.eventName = eventName;
		this.action = action;
		this.osRootMbo = osRootMbo;
		this.data = data;
	}

	public String getOsName()
	{
		return osName;
	}

	public String getEventName()
	{
		return eventName;
	}

	public String getAction()
	{
		return action;
	}

	public MboRemote getOsRootMbo()
	{
		return osRootMbo;
	}

	public byte[] getData()
	{
		return data;
	}
}
