package com.ibm.tivoli.maximo.rest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.iface.mos.ConversionUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Writes a resource of the older REST API as JSON: a record as {"NAME": {attributes}}, a set as
 * {"NAMEMboSet": {"rsStart", "rsCount", "rsTotal" (when counted), "NAME": [records]}} (a set the
 * handler did not page yet from _rsStart, at most _maxItems records, counted with _tc=1), a link (the
 * id of a created record) as {"href"}. Attributes by name in upper case, null values left out,
 * dates in the integration format (mxe.rest.serializer.TYPE.json names this class).
 */
public class MboJSONSerializer implements ResourceSerializer
{
	public ResourceResponse serialize(Resource resource, ResourceRequest request) throws RemoteException, MXException
	{
		JSONObject jo = new JSONObject();
		Object res = resource.getResource();
		String name = resource.getConfiguredName() == null ? null : resource.getConfiguredName().toUpperCase();
		// A link writes only the record's id, appended to the request URL: for ".../mbo/asset" and
		// id 12 it gives ".../mbo/asset/12".
		if (resource.isLink())
			jo.put("href", request.getRequestURL() + "/" + res);
		else if (res instanceof MboRemote)
			jo.put(name, record((MboRemote) res));
		else if (res instanceof MboSetRemote)
		{
			JSONObject set = new JSONObject();
			List<MboRemote> records = resource.getResolvedResourcesCollection();
			JSONArray array = new JSONArray();
			int start = resource.getResolvedCollectionStartCount();
			int total = resource.getResolvedCollectionTotalCount();
			// A handler that already paged the set leaves its window in the resource, and its
			// start and total are written as they are.
			if (records != null)
			{
				for (MboRemote mbo : records)
					array.add(record(mbo));
			}
			else
			{
				MboSetRemote mboSet = (MboSetRemote) res;
				// A negative _rsStart starts at 0. A missing or negative _maxItems runs to the
				// set's end. _rsStart=20&_maxItems=10 writes records 20 to 29, or fewer when the
				// set ends first.
				start = Math.max(0, intParam(request, "_rsStart", 0));
				int max = intParam(request, "_maxItems", -1);
				for (int i = start; max < 0 || i < start + max; i++)
				{
					MboRemote mbo = mboSet.getMbo(i);
					// getMbo gives null past the last record, which ends the window.
					if (mbo == null)
						break;
					array.add(record(mbo));
				}
				String tc = request.getQueryParam("_tc");
				// Counting is extra work on the set, so it is done only on request. Otherwise
				// total keeps the resource's value.
				if (tc != null && psdi.util.MXFormat.stringToBoolean(tc))
					total = mboSet.count();
			}
			set.put("rsStart", start);
			set.put("rsCount", array.size());
			// -1 means not counted, and rsTotal is then left out.
			if (total >= 0)
				set.put("rsTotal", total);
			set.put(name, array);
			jo.put(name + "MboSet", set);
		}
		try
		{
			// The body is UTF-8. It is never marked not-modified, and has no max age or location.
			return new ResourceResponse(jo.serialize().getBytes(StandardCharsets.UTF_8), "json", "application/json", resource.getType(), resource.getName(), resource.getETag(), false, 0, resource.getLastModified(), null, resource.getResourceMetadata());
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "mbojsonerror", e);
		}
	}

	private static int intParam(ResourceRequest request, String name, int dflt) throws MXException
	{
		String value = request.getQueryParam(name);
		try
		{
			// Surrounding blanks are allowed. "abc" fails with invalidparamvalue, naming the value
			// and the parameter.
			return value == null ? dflt : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new psdi.util.MXApplicationException("rest", "invalidparamvalue", new String[] { value, name });
		}
	}

	private static JSONObject record(MboRemote mbo) throws RemoteException, MXException
	{
		JSONObject jo = new JSONObject();
		for (Iterator<MboValueInfo> it = mbo.getThisMboSet().getMboSetInfo().getAttributes(); it.hasNext();)
		{
			MboValueInfo mvi = it.next();
			// Non-persistent attributes and null values are skipped, so a null attribute is absent
			// from the JSON rather than null.
			if (!mvi.isPersistent() || mbo.isNull(mvi.getAttributeName()))
				continue;
			Object value = ConversionUtil.getMboValueAsObject(mvi.getAttributeName(), mbo, mvi.getTypeAsInt());
			if (value instanceof byte[])
				value = java.util.Base64.getEncoder().encodeToString((byte[]) value);
			jo.put(mvi.getAttributeName(), value instanceof Date ? ConversionUtil.dateToString((Date) value) : value);
		}
		return jo;
	}
}
