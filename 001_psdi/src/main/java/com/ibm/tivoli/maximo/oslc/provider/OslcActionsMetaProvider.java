/*
 * Lists the service operations that can be called on one record. getAllowedActionsJSON scans every
 * method of every service and keeps a method once one of its parameters is a single record, not an
 * array or list, whose object name matches the record's, ignoring case. getAllowedActionsList
 * wraps that JSON as an application/json response.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.iface.webservices.action.MAXServiceDD;
import psdi.iface.webservices.action.MethodInfo;
import psdi.iface.webservices.action.ParamInfo;
import psdi.iface.webservices.action.ServiceInfo;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The service actions a record allows: the WebMethod methods of the services that take a record
 * of its object (a WSMboKey parameter), each with the URI that calls it
 * (RECORD_URI?action=wsmethod:NAME).
 */
public class OslcActionsMetaProvider
{
	private String osName;
	private OslcRequest oslcRequest;
	private MboRemote mbo;

	public OslcActionsMetaProvider(String osName, OslcRequest oslcRequest, MboRemote mbo)
	{
		this.osName = osName;
		this.oslcRequest = oslcRequest;
		this.mbo = mbo;
	}

	public JSONObject getAllowedActionsJSON() throws MXException, RemoteException
	{
		JSONObject actions = new JSONObject();
		// The record URI is built once, and every href shares it.
		String recordURI = new LocalURIGenerator().getURI(mbo, OslcResourceCache.getInstance().getOslcResourceInfo(osName));
		for (ServiceInfo service : MAXServiceDD.getAllServiceInfo().values())
		{
			for (MethodInfo method : service.getOperationInfoMap().values())
			{
				for (ParamInfo param : method.getParameters())
				{
					if (param.isParamMbo() && !param.isParamArray() && !param.isParamList() && mbo.getName().equalsIgnoreCase(param.getMboName()))
					{
						JSONObject action = new JSONObject();
						action.put("href", recordURI + "?action=wsmethod:" + method.getOperationName());
						action.put("method", method.isHttpGET() ? "GET" : "POST");
						// The key is the lower-cased operation name, so the same name in two
						// services keeps only the later entry.
						actions.put(method.getOperationName().toLowerCase(), action);
						// Stopping at the first matching parameter gives each method one entry.
						break;
					}
				}
			}
		}
		return actions;
	}

	/**
	 * The allowed actions as a response.
	 */
	public OslcResourceResponse getAllowedActionsList() throws MXException, RemoteException
	{
		return new OslcResourceResponse(OslcUtils.jsonToBytes(getAllowedActionsJSON()), "application/json", null);
	}
}
