package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Serves the OSLC service providers (ServiceProviderGenerator): GET sp lists them, GET sp/DOMAIN
 * is the provider of a domain with its creation factories and query capabilities.
 */
public class SPRouteHandler extends AbstractRouteHandler {

	@Override
	public OslcResourceResponse handleRequest(OslcRequest request) throws MXException, RemoteException {
		// The first path token is the route itself. A second token is the domain; without one, the
		// domain is null and all providers are listed.
		String domain = resPath.size() > 1 ? resPath.get(1) : null;
		return new ServiceProviderGenerator(domain, request.getUserInfo()).getRepresentation();
	}

	/**
	 * This lets the route be served with no tokens after it.
	 */
	@Override
	public boolean isPathTokensOptional() {
		return true;
	}
}
