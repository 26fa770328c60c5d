package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * The handler of one monitoring resource: it answers a request with the resource.
 */
public abstract class BaseResourceHandler
{
	protected BusResourceInfo resInfo;
	protected String contextURI;

	public BaseResourceHandler(BusResourceInfo resInfo, String contextURI)
	{
		this.resInfo = resInfo;
		this.contextURI = contextURI;
	}

	public abstract BusResource handleRequest(ResourceContext resCtx, BusRequest request) throws MXException, RemoteException;

	/**
	 * A new resource with its own link (href, or rdf:about when the response is not lean).
	 */
	protected BusResource createThisResource(boolean rdf)
	{
		BusResource resource = new BusResource();
		// The context URI and the resource name are joined with no separator added.
		resource.setProperty(rdf ? "rdf:about" : "href", contextURI + resInfo.getName());
		return resource;
	}
}
