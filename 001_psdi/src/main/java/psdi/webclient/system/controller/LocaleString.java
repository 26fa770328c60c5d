package psdi.webclient.system.controller;

/**
 * A label as a label cache may hold it: the control id, the property and the text.
 */
public class LocaleString
{
	private String id;
	private String property;
	private String value;

	/**
	 * All three are kept as given, but LabelCache.getString returns only the value.
	 */
	public LocaleString(String id, String property, String value)
	{
		this.id = id;
		this.property = property;
		this.value = value;
	}

	public String getId()
	{
		return id;
	}

	public String getProperty()
	{
		return property;
	}

	public String getValue()
	{
		return value;
	}
}
