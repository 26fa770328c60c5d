package psdi.webclient.system.controller;

/**
 * The properties of a control, read by name.
 */
public class ControlProperties
{
	private BaseInstance control;

	public ControlProperties(BaseInstance control)
	{
		this.control = control;
	}

	/**
	 * get and getString read the same thing: the control's property of that name.
	 */
	public String get(String name)
	{
		return control.getProperty(name);
	}

	public String getString(String name)
	{
		return control.getProperty(name);
	}
}
