package psdi.webclient.system.controller;

/**
 * A record the user viewed in an app: its unique id and the text that names it.
 */
public class NavigationHistory
{
	private long navigationId;
	private String label;

	/**
	 * Visits of the same id replace one another, so the label is the latest one given.
	 */
	public NavigationHistory(long navigationId, String label)
	{
		this.navigationId = navigationId;
		this.label = label;
	}

	public long getNavigationId()
	{
		return navigationId;
	}

	public String getLabel()
	{
		return label;
	}
}
