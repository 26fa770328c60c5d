/*
 * Answers a monitoring request by finding the first path segment in BUSRESOURCE without regard to
 * case. It builds that row's handler class by reflection and hands it the rest of the path. The
 * resource the handler returns is written back as JSON.
 */
package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.List;

import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.AbstractRouteHandler;
import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;
import com.ibm.tivoli.maximo.oslc.provider.OslcResourceResponse;

import psdi.server.DBManager;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The monitoring resources (/monitor/NAME, routes of OSLCROUTE): the handler of a BUSRESOURCE row
 * answers with the resource, written as JSON.
 */
public class MonitorRouteHandler extends AbstractRouteHandler
{
	@Override
	public OslcResourceResponse handleRequest(OslcRequest request) throws MXException, IOException
	{
		List<String> path = request.getResourcePath();
		String name = path.get(0).toLowerCase();
		BusResourceInfo info;
		try
		{
			// The lower-cased name is compared with lower(resourcename), so "Health" matches a row
			// named "HEALTH". When several rows match, the first one returned is used.
			List<Object[]> rows = DBManager.query("select resourcename, classname from busresource where lower(resourcename) = ?", name);
			// An MXApplicationException is not an SQLException, so this error leaves the try block
			// unchanged.
			if (rows.isEmpty())
				throw new MXApplicationException("oslc", "invaliduricontext", new String[] { name });
			info = new BusResourceInfo(((String) rows.get(0)[0]).toLowerCase(), (String) rows.get(0)[1]);
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		BaseResourceHandler handler;
		try
		{
			// The handler class needs a public (BusResourceInfo, String) constructor. A missing
			// class or constructor, or a failed construction, is reported as invalidrouteclass.
			Constructor<?> c = Class.forName(info.getHandlerClass()).getConstructor(BusResourceInfo.class, String.class);
			handler = (BaseResourceHandler) c.newInstance(info, OslcUtils.getOslcWebAppURL());
		}
		catch (ReflectiveOperationException e)
		{
			throw new MXApplicationException("oslc", "invalidrouteclass", e);
		}
		// The handler sees only the path after the name: /monitor/health/db gives ["db"], and a
		// bare name gives an empty list.
		BusResource resource = handler.handleRequest(new ResourceContext(path.subList(1, path.size())), new BusRequest(request));
		return okResponse(OslcUtils.jsonToBytes(resource.toJSON()), "application/json");
	}
}
