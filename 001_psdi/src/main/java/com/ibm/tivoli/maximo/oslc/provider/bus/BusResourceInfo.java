package com.ibm.tivoli.maximo.oslc.provider.bus;

/**
 * A monitoring resource of the /monitor API (a BUSRESOURCE row): its name and handler class.
 */
public class BusResourceInfo
{
	private String name;
	private String handlerClass;

	/**
	 * MonitorRouteHandler passes the name in lower case.
	 */
	public BusResourceInfo(String name, String handlerClass)
	{
		this.name = name;
		this.handlerClass = handlerClass;
	}

	public String getName()
	{
		return name;
	}

	public String getHandlerClass()
	{
		return handlerClass;
	}
}
