package psdi.webclient.system.controller;

import java.util.HashMap;
import java.util.Map;

import psdi.webclient.system.session.WebClientSession;

/**
 * An event of the UI: its type (the name of the method that handles it), the id of the control,
 * component, bean or app it is sent to, its value, and the row of a table it concerns.
 */
public class WebClientEvent
{
	private String type;
	private String targetId;
	private Object value;
	private WebClientSession wcs;
	private ComponentInstance sourceComponent;
	/**
	 * -1 means the event concerns no table row.
	 */
	private int row = -1;
	private int status;
	/**
	 * -1 means no message box answer has been given.
	 */
	private int messageReturn = -1;
	private String messageReturnId;
	private String additionalEvent;
	private String additionalEventValue;
	/**
	 * -1 means no unique id was given, and getUniqueId then reads the "uniqueid" parameter.
	 */
	private long uniqueId = -1;
	private Map<String, String> parameters = new HashMap<String, String>();
	private boolean passedSigCheck;

	public WebClientEvent(String type, String targetId, Object value, WebClientSession wcs)
	{
		this.type = type;
		this.targetId = targetId;
		this.value = value;
		this.wcs = wcs;
	}

	/**
	 * An event for a row of a table (row as a string; empty for none).
	 */
	public WebClientEvent(String type, String targetId, Object value, String row, WebClientSession wcs)
	{
		this(type, targetId, value, wcs);
		// A null or empty row keeps -1. A row that is not an integer throws NumberFormatException.
		if (row != null && row.length() > 0)
		{
			this.row = Integer.parseInt(row);
		}
	}

	public WebClientEvent(String type, String targetId, Object value, WebClientSession wcs, ComponentInstance source)
	{
		this(type, targetId, value, wcs);
		this.sourceComponent = source;
	}

	/**
	 * An event that, once handled, sends another event, and that opens a record by its unique id
	 * (as "changeapp" does).
	 */
	public WebClientEvent(String type, String targetId, Object value, String additionalEvent, String additionalEventValue, long uniqueId,
			WebClientSession wcs)
	{
		this(type, targetId, value, wcs);
		this.additionalEvent = additionalEvent;
		this.additionalEventValue = additionalEventValue;
		this.uniqueId = uniqueId;
	}

	/**
	 * Marks the event as having passed its signature option check already.
	 */
	public void setPassedSigCheck(boolean passedSigCheck)
	{
		this.passedSigCheck = passedSigCheck;
	}

	public String getType()
	{
		return type;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public String getValueString()
	{
		return value == null ? null : value.toString();
	}

	public WebClientSession getWebClientSession()
	{
		return wcs;
	}

	public ComponentInstance getSourceComponentInstance()
	{
		return sourceComponent;
	}

	public void setSourceComponentInstance(ComponentInstance source)
	{
		this.sourceComponent = source;
	}

	/**
	 * The control the event came from (the target's, when no component is named).
	 */
	public ControlHandler getSourceControl()
	{
		return getSourceControlInstance();
	}

	public ControlInstance getSourceControlInstance()
	{
		if (sourceComponent != null)
		{
			return sourceComponent.getControl();
		}
		// With neither a source component nor a session there is no control, and the result is
		// null.
		return wcs == null ? null : wcs.getControlInstance(targetId);
	}

	public int getRow()
	{
		return row;
	}

	public void setRow(int row)
	{
		this.row = row;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * The answer the user gave to the message box this event raised (-1 for none).
	 */
	public int getMessageReturn()
	{
		return messageReturn;
	}

	public void setMessageReturn(int messageReturn)
	{
		this.messageReturn = messageReturn;
	}

	public String getMessageReturnId()
	{
		return messageReturnId;
	}

	public void setMessageReturnId(String messageReturnId)
	{
		this.messageReturnId = messageReturnId;
	}

	public String getAdditionalEvent()
	{
		return additionalEvent;
	}

	public String getAdditionalEventValue()
	{
		return additionalEventValue;
	}

	/**
	 * The record the event names: the one it was made with, else its "uniqueid" parameter (as a
	 * link to an app or a menu of a view's rows sends it), else -1.
	 */
	public long getUniqueId()
	{
		String param = parameters.get("uniqueid");
		// A given id of 0 or more wins. The parameter counts only when it is all digits, so "12"
		// gives 12, while "-3" or "12a" leave the given id. A digit string beyond the long range
		// throws NumberFormatException.
		if (uniqueId < 0 && param != null && param.matches("\\d+"))
		{
			return Long.parseLong(param);
		}
		return uniqueId;
	}

	public void addParameter(String name, String value)
	{
		parameters.put(name, value);
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	/**
	 * The parameters the event came with (those of the browser's request).
	 */
	public Map<String, String> getEventMap()
	{
		// This is the event's own map, so changes made through it change the event's parameters.
		return parameters;
	}

	@Override
	public String toString()
	{
		// For example "click->btn1(5)". The brackets are left out when the value is null.
		return type + "->" + targetId + (value == null ? "" : "(" + value + ")");
	}
}
