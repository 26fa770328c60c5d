/*
 * Serves the JSON schema of one business object named by the path token after the provider, built
 * by OslcMboJsonSchemaGenerator with the request's strict-schema setting. The object name is
 * upper-cased first, the response is JSON with status 200, and its size goes into the correlation
 * data.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class JSONMboSchemaRouteHandler extends AbstractRouteHandler {

	private static Map<String, String> map = null;
	
	static {
		map = new LinkedHashMap<String,String> ();
		map.put("{objectname}", "Object name.");  
	}

	public JSONMboSchemaRouteHandler() {
	}
	
	@Override
	public Map<String, String> getPathTokensMeta() {
		return map;
	}

	@Override
	public OslcResourceResponse handleRequest(OslcRequest request) throws MXException, RemoteException {
		// A path holding only the provider token has no object name and is rejected.
		if (this.resPath.size() == 1) {
			throw new MXApplicationException("oslc", "missingobjectname");
		}

		String objectName = resPath.get(1);

		OslcMboJsonSchemaGenerator ojsgen = new OslcMboJsonSchemaGenerator(request, objectName.toUpperCase(), request.isStrictSchema());
		byte[] resourceRep = null;
		try {
			resourceRep = ojsgen.getShape();
		} catch (UnsupportedEncodingException e) {
			throw new MXApplicationException("oslc", "errorgenschema", e);
		}
		correlateResponseDataSize(resourceRep);
		return okResponse(resourceRep, "application/json");
	}

	@Override
	public boolean isPathTokensOptional() {
		return false;
	}

}
