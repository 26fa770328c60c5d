package com.ibm.tivoli.maximo.oslc.provider;

/**
 * One route of the JSON REST API (an OSLCROUTE row): the handler class of a path and HTTP method,
 * and the application and signature option a caller needs.
 */
public class RouteInfo
{
	private String route;
	private String httpMethod;
	private String implClass;
	private String sigApp;
	private String sigOption;

	/**
	 * Values are stored as given with no checking. sigApp and sigOption name what a caller of this
	 * route and method needs.
	 */
	public RouteInfo(String route, String httpMethod, String implClass, String sigApp, String sigOption)
	{
		this.route = route;
		this.httpMethod = httpMethod;
		this.implClass = implClass;
		this.sigApp = sigApp;
		this.sigOption = sigOption;
	}

	public String getRoute()
	{
		return route;
	}

	public String getHttpMethod()
	{
		return httpMethod;
	}

	public String getImplClass()
	{
		return implClass;
	}

	public String getSigApp()
	{
		return sigApp;
	}

	public String getSigOption()
	{
		return sigOption;
	}
}
