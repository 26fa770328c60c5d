package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Serves the OpenAPI document of the REST API (OslcOASGenerator): its object structures (query
 * parameter os, or module or tags), their actions (includeactions=1) and the system routes.
 */
public class OASRouteHandler extends AbstractRouteHandler {

	@Override
	public OslcResourceResponse handleRequest(OslcRequest request) throws MXException, RemoteException {
		// The document is built anew for the request's user on each call.
		byte[] doc = new OslcOASGenerator(request.getUserInfo(), request).generateJson();
		correlateResponseDataSize(doc);
		return okResponse(doc, "application/json");
	}

	@Override
	public boolean isPathTokensOptional() {
		return true;
	}
}
