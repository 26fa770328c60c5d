package psdi.webclient.system.controller;

/**
 * A control as the beans it opens see it: its properties.
 */
public interface ControlHandler
{
	/**
	 * In ControlInstance the value is never null, and "" when unset.
	 */
	public String getProperty(String name);

	public ControlProperties getProperties();
}
