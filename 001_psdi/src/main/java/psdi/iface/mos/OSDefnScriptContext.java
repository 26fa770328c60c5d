package psdi.iface.mos;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import psdi.mbo.Mbo;

/**
 * What an object structure's script is given while a record is written out: the object of the
 * structure it belongs to, and the values it replaces and the attributes it leaves out.
 */
public class OSDefnScriptContext extends OSScriptContext
{
	private Map<String, Object> overrides = new HashMap<String, Object>();
	private Set<String> skipCols = new HashSet<String>();

	public OSDefnScriptContext(String scriptName, String launchPointName, Mbo mbo)
	{
		super(scriptName, launchPointName, mbo);
	}

	/** The script writes this value for the attribute instead of the record's. */
	public void overrideValue(String attribute, Object value)
	{
		overrides.put(attribute.toUpperCase(), value);
	}

	/** The script leaves the attribute out. */
	public void skipCol(String attribute)
	{
		skipCols.add(attribute.toUpperCase());
	}

	public Map<String, Object> getOvrrdColValMap()
	{
		return overrides;
	}

	public Set<String> getSkipCols()
	{
		return skipCols;
	}
}
