package com.ibm.tivoli.maximo.oslc.provider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Date;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.iface.mos.ConversionUtil;
import psdi.iface.webservices.action.MAXServiceDD;
import psdi.iface.webservices.action.MethodInfo;
import psdi.iface.webservices.action.ParamInfo;
import psdi.iface.webservices.action.ServiceInfo;
import psdi.iface.webservices.action.SimpleJavaTypeMapper;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Runs the action a request names on a record or set: "wsmethod:NAME" calls the WebMethod NAME of
 * the service that takes a record (or set) of the structure's object, with the record or set as
 * that parameter, the user and transaction where asked, and the other parameters by name from the
 * JSON body (or the query). A result that is a record, set or simple value is written as JSON.
 * Any other action is a system action (RESTSYSACTION) run by its RESTActionHandler.
 */
public class OslcActionProcessor
{
	private String osName;
	private MboRemote mbo;
	private MboSetRemote mboSet;
	private MaximoAuthenticator authenticator;
	private MXTransaction mxTrans = null;

	public OslcActionProcessor(String osName, MboRemote mbo, MaximoAuthenticator authenticator)
	{
		this.osName = osName;
		this.mbo = mbo;
		this.authenticator = authenticator;
	}

	public OslcActionProcessor(String osName, MboSetRemote mboSet, MaximoAuthenticator authenticator)
	{
		this.osName = osName;
		this.mboSet = mboSet;
		this.authenticator = authenticator;
	}

	public void setMXTransaction(MXTransaction mxTrans)
	{
		this.mxTrans = mxTrans;
	}

	/**
	 * Runs the action with the request's body (read from the request when the caller has not) and
	 * saves what it changed with the record or set: in the caller's transaction when one is given,
	 * else at once.
	 */
	public OslcResourceResponse invoke(OslcRequest request, byte[] body) throws MXException, RemoteException
	{
		if (body == null && request.getHttpServletRequest() != null)
		{
			try
			{
				body = request.readRequestBody();
			}
			catch (IOException e)
			{
				throw new MXSystemException("system", "major", e);
			}
		}
		OslcResourceResponse response = run(request, body);
		MboSetRemote set = mbo != null ? mbo.getThisMboSet() : mboSet;
		if (mxTrans != null)
			mxTrans.add(set.getMXTransaction());
		else
			set.save();
		return response;
	}

	private OslcResourceResponse run(OslcRequest request, byte[] body) throws MXException, RemoteException
	{
		String action = request.getAction();
		if (action == null)
			throw new MXApplicationException("oslc", "invalidaction", new String[] { String.valueOf(action) });
		if (!action.toLowerCase().startsWith("wsmethod:"))
		{
			OslcActionInfo osAction = OslcActionCache.getInstance().getActions(osName).get(action);
			if (osAction != null && osAction.getScriptName() != null)
			{
				OslcUtils.checkAuth(osAction.getApp(), osAction.getOption(), request, null);
				return scriptAction(osAction.getScriptName(), body);
			}
			return systemAction(action, request, body);
		}
		String operation = action.substring("wsmethod:".length());
		String objectName = mbo != null ? mbo.getName() : mboSet.getName();
		JSONObject params = body == null || body.length == 0 ? new JSONObject() : toObject(OslcUtils.bytesToJSON(body));
		for (ServiceInfo service : MAXServiceDD.getAllServiceInfo().values())
		{
			MethodInfo method = service.getOperationInfoMap().get(operation);
			if (method == null || !takes(method, objectName))
				continue;
			if (request.isGET() && !method.isHttpGET())
				throw new MXApplicationException("oslc", "actionnotget", new String[] { operation });
			Object result = call(method, request, params);
			return response(result, request);
		}
		throw new MXApplicationException("oslc", "actionnotfound", new String[] { operation, osName });
	}

	/**
	 * An action of the structure (OSOSLCACTION) run by its automation script: the script gets the
	 * record as mbo (the set as mboset) and the request's body as requestBody; its changes are saved
	 * with the record.
	 */
	private OslcResourceResponse scriptAction(String scriptName, byte[] body) throws MXException, RemoteException
	{
		java.util.Map<String, Object> context = new java.util.HashMap<String, Object>();
		context.put("mbo", mbo != null ? mbo : mboSet.getMbo(0));
		context.put("mboset", mbo != null ? mbo.getThisMboSet() : mboSet);
		context.put("requestBody", body == null ? null : new String(body, java.nio.charset.StandardCharsets.UTF_8));
		com.ibm.tivoli.maximo.script.ScriptDriverFactory.getInstance().getScriptDriver(scriptName).runScript(scriptName, context);
		return null;
	}

	/**
	 * A system action (RESTSYSACTION) run by its handler on the record or set.
	 */
	private OslcResourceResponse systemAction(String action, OslcRequest request, byte[] body) throws MXException, RemoteException
	{
		OslcActionInfo info = RESTSysActionCache.getInstance().getAction(action);
		if (info == null)
			throw new MXApplicationException("oslc", "actionnotfound", new String[] { action, osName });
		RESTActionHandler handler;
		try
		{
			handler = (RESTActionHandler) Class.forName(info.getClassName()).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new MXApplicationException("oslc", "invalidactionclass", new String[] { info.getClassName() }, e);
		}
		handler.setTarget(osName, mbo, mboSet);
		return handler.action(request, body);
	}

	private static JSONObject toObject(JSONArtifact json) throws MXException
	{
		if (json instanceof JSONObject)
			return (JSONObject) json;
		throw new MXApplicationException("oslc", "invalidactionbody");
	}

	private boolean takes(MethodInfo method, String objectName)
	{
		for (ParamInfo p : method.getParameters())
		{
			if ((p.isParamMbo() || p.isParamMboSet()) && objectName.equalsIgnoreCase(p.getMboName()))
				return true;
		}
		return false;
	}

	private Object call(MethodInfo method, OslcRequest request, JSONObject params) throws MXException, RemoteException
	{
		ParamInfo[] infos = method.getParameters();
		Object[] values = new Object[infos.length];
		for (int i = 0; i < infos.length; i++)
		{
			ParamInfo p = infos[i];
			if (p.isParamUserInfo())
				values[i] = request.getUserInfo();
			else if (p.isParamMXTransaction())
				values[i] = mxTrans != null ? mxTrans : (mbo != null ? mbo.getThisMboSet().getMXTransaction() : mboSet.getMXTransaction());
			else if (p.isParamHttpRequest())
				values[i] = request.getHttpServletRequest();
			else if (p.isParamMboSet())
				values[i] = mboSet != null ? mboSet : mbo.getThisMboSet();
			else if (p.isParamMbo())
				values[i] = mbo != null ? mbo : mboSet.getMbo(0);
			else
			{
				Object v = params.get(p.getParamName().toLowerCase());
				if (v == null)
					v = params.get(p.getParamName());
				if (v == null)
					v = request.getQueryParam(p.getParamName().toLowerCase());
				values[i] = v == null ? null : SimpleJavaTypeMapper.createObject(p.getParamType(), v.toString());
				if (values[i] == null && p.getParamType().isPrimitive())
					throw new MXApplicationException("oslc", "missingactionparam", new String[] { p.getParamName() });
			}
		}
		try
		{
			Object service = MXServer.getMXServer().lookup(serviceName(method));
			return method.getMethod().invoke(service, values);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof MXException)
				throw (MXException) e.getCause();
			throw new MXApplicationException("oslc", "actionfailed", new String[] { method.getOperationName() }, e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new MXApplicationException("oslc", "actionfailed", new String[] { method.getOperationName() }, e);
		}
	}

	private String serviceName(MethodInfo method) throws MXException, RemoteException
	{
		for (java.util.Map.Entry<String, ServiceInfo> e : MAXServiceDD.getAllServiceInfo().entrySet())
		{
			if (e.getValue().getOperationInfoMap().get(method.getOperationName()) == method)
				return e.getKey();
		}
		throw new MXApplicationException("oslc", "actionnotfound", new String[] { method.getOperationName(), osName });
	}

	private OslcResourceResponse response(Object result, OslcRequest request) throws MXException, RemoteException
	{
		if (result == null)
			return new OslcResourceResponse();
		JSONObject jo;
		OslcMboJsonSerializer ser = new OslcMboJsonSerializer("*", request);
		if (result instanceof MboRemote)
			jo = ser.serializeMbo((MboRemote) result);
		else if (result instanceof MboSetRemote)
			jo = ser.serializeMboSet((MboSetRemote) result);
		else
		{
			jo = new JSONObject();
			jo.put("return", result instanceof Date ? ConversionUtil.dateToString((Date) result) : result.toString());
		}
		return new OslcResourceResponse(OslcUtils.jsonToBytes(jo), "application/json", null);
	}
}
