package psdi.webclient.system.controller;

/**
 * A property a control type has, with its default value.
 */
public class Property
{
	public final String name;
	public final String defaultValue;

	/**
	 * The default is kept as given, null included, and neither field can change.
	 */
	public Property(String name, String defaultValue)
	{
		this.name = name;
		this.defaultValue = defaultValue;
	}
}
