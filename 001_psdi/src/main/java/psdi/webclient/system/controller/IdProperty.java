package psdi.webclient.system.controller;

/**
 * A label's key: the id of the control and the name of its property.
 */
public class IdProperty
{
	private String id;
	private String property;

	public IdProperty(String id, String property)
	{
		this.id = id;
		this.property = property;
	}

	public String getId()
	{
		return id;
	}

	public String getProperty()
	{
		return property;
	}

	@Override
	public boolean equals(Object o)
	{
		// Both fields take part. equals and hashCode need a non-null id and property, else a
		// NullPointerException is thrown.
		return o instanceof IdProperty && ((IdProperty) o).id.equals(id) && ((IdProperty) o).property.equals(property);
	}

	@Override
	public int hashCode()
	{
		return id.hashCode() * 31 + property.hashCode();
	}
}
