package psdi.webclient.system.erm;

/**
 * An entity (an object of a data bean) as the UI shows it; the key of its site and organization
 * values in a page's autofill information.
 */
public class UIERMEntity
{
	private String objectName;
	/**
	 * Both fields are set only by the constructor.
	 */
	private int siteOrgValuesKey;

	public UIERMEntity(String objectName, int siteOrgValuesKey)
	{
		this.objectName = objectName;
		this.siteOrgValuesKey = siteOrgValuesKey;
	}

	public String getObjectName()
	{
		return objectName;
	}

	public int getSiteOrgValuesKey()
	{
		return siteOrgValuesKey;
	}
}
