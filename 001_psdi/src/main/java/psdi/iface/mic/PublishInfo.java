package psdi.iface.mic;

/**
 * A publish channel (a MAXIFACEOUT row): the object structure it publishes and whether its
 * messages are JSON.
 */
public class PublishInfo
{
	private String name;
	private String mosName;
	private boolean publishJSON;

	/**
	 * The values are fixed here; the class has no setters.
	 */
	public PublishInfo(String name, String mosName, boolean publishJSON)
	{
		this.name = name;
		this.mosName = mosName;
		this.publishJSON = publishJSON;
	}

	public String getName()
	{
		return name;
	}

	public String getMosName()
	{
		return mosName;
	}

	/**
	 * True when the channel's publishjson column was nonzero.
	 */
	public boolean publishJSON()
	{
		return publishJSON;
	}
}
