package psdi.webclient.system.controller;

import psdi.util.MXApplicationException;

/**
 * An error of the UI with a message of its own.
 */
public class MXGenericException extends MXApplicationException
{
	public MXGenericException(String group, String key)
	{
		// The message comes from its group and key, with no parameters.
		super(group, key);
	}
}
