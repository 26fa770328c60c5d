package com.ibm.tivoli.maximo.miniapps.control;

/**
 * A style sheet that a mini-app's page loads.
 */
public class WebResource
{
	private final String url;

	/**
	 * Private, so instances come only from newCSSResource and every one is a style sheet.
	 */
	private WebResource(String url)
	{
		this.url = url;
	}

	public static WebResource newCSSResource(String url)
	{
		return new WebResource(url);
	}

	public String getUrl()
	{
		return url;
	}
}
