package psdi.dbmanage;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;

/**
 * An error in a database change script that stops the script.
 */
public class ScriptFatalError extends MXExceptionWithDefault
{
	public ScriptFatalError(String group, String key, String defaultMessage, Object[] params)
	{
		// The group, key, default text and parameters are passed on unchanged.
		super(group, key, defaultMessage, params);
	}
}
