/*
 * Serves the JSON schema of an object structure named by the token after the provider, or of a
 * related resource under it when more tokens follow. Those further tokens are joined into a slash
 * path rooted at the structure's primary object and passed, with the upper-cased structure name
 * and the strict-schema setting, to OslcJsonSchemaGenerator. The JSON response is marked
 * cacheable.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class JSONSchemaRouteHandler extends AbstractRouteHandler {

	private static Map<String, String> map = null;

	static {
		map = new LinkedHashMap<String, String>();
		map.put("{osname}", "Object Structure name. Only of type INTEGRATION or OSLC are supported for this api.");
	}

	public JSONSchemaRouteHandler() {
	}

	@Override
	public Map<String, String> getPathTokensMeta() {
		return map;
	}

	@Override
	public OslcResourceResponse handleRequest(OslcRequest request) throws MXException, RemoteException {
		// Only the provider token present means no structure name; the error key used here is
		// missingcachename.
		if (this.resPath.size() == 1) {
			throw new MXApplicationException("oslc", "missingcachename");
		}

		String osName = resPath.get(1);
		String relatedResource = null;
		if (this.resPath.size() > 2) {
			MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
			String primaryObjectName = mosInfo.getPrimaryMosDetailInfo().getObjectName();
			StringBuilder strb = new StringBuilder(primaryObjectName + "/");
			// For example, tokens [provider, myos, a, b] give PRIMARY/a/b/, and the trailing slash
			// is cut below.
			for (int i = 2; i < this.resPath.size(); i++) {
				strb.append(this.resPath.get(i) + "/");
			}

			relatedResource = strb.toString();
			relatedResource = relatedResource.substring(0, relatedResource.length() - 1);
		}

		OslcJsonSchemaGenerator ojsgen = new OslcJsonSchemaGenerator(request, osName.toUpperCase(), relatedResource, request.isStrictSchema());
		byte[] resourceRep = null;
		try {
			resourceRep = ojsgen.getShape();
		} catch (UnsupportedEncodingException e) {
			throw new MXApplicationException("oslc", "errorgenschema", e);
		}
		correlateResponseDataSize(resourceRep);
		OslcResourceResponse resp = okResponse(resourceRep, "application/json");
		// one week, in seconds
		resp.setMaxAgeWithVary(OslcUtils.SEVENDAYCACHE);
		return resp;
	}

	@Override
	public boolean isPathTokensOptional() {
		return false;
	}

}
