package psdi.webclient.controls;

import psdi.webclient.system.controller.ControlInstance;

/**
 * A button of a toolbar: its text (or image) sends its event with its event value.
 */
public class ToolbarButton extends ControlInstance
{
	@Override
	public String getProperty(String key)
	{
		// The generic "value" property of a toolbar button is read from its "eventvalue".
		if (key.equals("value"))
		{
			return super.getProperty("eventvalue");
		}
		return super.getProperty(key);
	}
}
