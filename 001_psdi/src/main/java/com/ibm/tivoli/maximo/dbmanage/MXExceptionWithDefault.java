package com.ibm.tivoli.maximo.dbmanage;

import psdi.util.MXException;

/**
 * An MXException that carries its own message text, used when MAXMESSAGES has no text for its
 * group and key (for example while the database is being built).
 */
public class MXExceptionWithDefault extends MXException
{
	private String defaultMessage;

	public MXExceptionWithDefault(String group, String key, String defaultMessage)
	{
		super(group, key);
		this.defaultMessage = defaultMessage;
	}

	public MXExceptionWithDefault(String group, String key, String defaultMessage, Object[] params)
	{
		super(group, key, params);
		this.defaultMessage = defaultMessage;
	}

	public MXExceptionWithDefault(String group, String key, String defaultMessage, Throwable cause)
	{
		super(group, key, cause);
		this.defaultMessage = defaultMessage;
	}

	public MXExceptionWithDefault(String group, String key, String defaultMessage, Throwable cause, Object[] params)
	{
		// The superclass takes the parameters before the cause, the reverse of this constructor's
		// order.
		super(group, key, params, cause);
		this.defaultMessage = defaultMessage;
	}

	/**
	 * The default text with {0}, {1}.. filled from the parameters.
	 */
	public String getDefaultMessage()
	{
		return fill(defaultMessage, getParameters());
	}

	/**
	 * The MAXMESSAGES text when the server has it, else the default text.
	 */
	public String getMessage()
	{
		String m = super.getMessage();
		// Text starting with group#key is taken to mean there is no MAXMESSAGES text for this
		// exception, so the default text is used instead.
		if (m.startsWith(getErrorGroup() + "#" + getErrorKey()))
			return getDefaultMessage();
		return m;
	}
}
