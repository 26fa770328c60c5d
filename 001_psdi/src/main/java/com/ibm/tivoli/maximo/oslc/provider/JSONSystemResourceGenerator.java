package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The root resource of the REST API (its base URI, the links of the logged in user and of the
 * object structures it serves) and the description of the logged in user (whoami).
 */
public class JSONSystemResourceGenerator
{
	private OslcRequest request;

	public JSONSystemResourceGenerator(OslcRequest request)
	{
		this.request = request;
	}

	public byte[] generateResource() throws MXException, RemoteException
	{
		// Every link is the base URL with its path appended as is, e.g. base + "os/" + name.
		String base = OslcUtils.getOslcWebAppURL();
		JSONObject jo = new JSONObject();
		jo.put("href", base);
		jo.put("whoami", base + "whoami");
		JSONArray members = new JSONArray();
		// One member for each resource in the cache, in the map's order.
		for (OslcResourceInfo info : OslcResourceCache.getInstance().getOslcResourceMap().values())
		{
			JSONObject os = new JSONObject();
			os.put("name", info.getOslcName());
			os.put("href", base + "os/" + info.getOslcName());
			os.put("schema", base + "jsonschemas/" + info.getOslcName());
			members.add(os);
		}
		jo.put("os", members);
		return OslcUtils.jsonToBytes(jo);
	}

	/**
	 * The logged in user (UserInfo.toJSON).
	 */
	public JSONObject whoami(UserInfo userInfo) throws MXException, RemoteException
	{
		JSONObject jo = new JSONObject();
		// Without a request the user is written as lean JSON.
		userInfo.toJSON(jo, request == null || request.isLeanJSON());
		return jo;
	}
}
