package com.ibm.tivoli.maximo.fdmbo;

/**
 * An external JSON resource (a JSONRESOURCE row): the URL it is fetched from (":attribute" places
 * take the linking record's values) and the path of its records in the document.
 */
public class JSONResourceInfo
{
	private String name;
	private String url;
	private String objectPath;

	/**
	 * The object path may be null; the whole document is then taken as the records.
	 */
	public JSONResourceInfo(String name, String url, String objectPath)
	{
		this.name = name;
		this.url = url;
		this.objectPath = objectPath;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public String getObjectPath()
	{
		return objectPath;
	}
}
