package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.util.Map;

import com.ibm.json.java.JSONObject;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A system action of the REST API (?action=NAME on a record or a collection; RESTSYSACTION names
 * its class): it runs on the record (mbo) or set (mboSet) of a structure (osName) with the
 * request's body, and describes its request (schema, headers, query parameters) for the
 * OpenAPI document.
 */
public abstract class RESTActionHandler
{
	protected String osName;
	protected MboRemote mbo;
	protected MboSetRemote mboSet;

	/**
	 * The handler's target must be set before action runs, because action reads these fields; they
	 * stay null until then.
	 */
	public void setTarget(String osName, MboRemote mbo, MboSetRemote mboSet)
	{
		this.osName = osName;
		this.mbo = mbo;
		this.mboSet = mboSet;
	}

	public abstract OslcResourceResponse action(OslcRequest request, byte[] actionData) throws MXException, RemoteException;

	/**
	 * Whether HTTP GET may run the action (else POST).
	 */
	public boolean isGET()
	{
		return false;
	}

	/**
	 * Whether the action runs on a collection (else on one record).
	 */
	public boolean isCollection()
	{
		return false;
	}

	/**
	 * Null means the action documents no request schema. The same holds for the null header and
	 * query parameter maps below.
	 */
	public JSONObject getRequestSchema()
	{
		return null;
	}

	public Map<String, RESTParamInfo> getRequestHeaders()
	{
		return null;
	}

	public Map<String, RESTParamInfo> getRequestQueryParams()
	{
		return null;
	}
}
