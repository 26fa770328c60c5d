package com.ibm.tivoli.maximo.oslc.provider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.iface.mos.ConversionUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Writes records that are no resource of an object structure (a set reached by a relationship,
 * the records of a workflow interaction) as lean JSON: each record its attributes (all, or those
 * selected) in lower case, dates in the integration format; a set as {"member": [...]} with its
 * "responseInfo" (the total count when asked for). Nulls are left out unless the request keeps
 * them.
 */
public class OslcMboJsonSerializer
{
	private OslcRequest oslcRequest;
	private Map<String, OslcResourceProperty> properties;
	private boolean retainMbos = false;
	/**
	 * Stays -1 until a set is written with the count asked for.
	 */
	private int totalCount = -1;

	/**
	 * A serializer of the attributes of a select clause ("*": all).
	 */
	public OslcMboJsonSerializer(String select, OslcRequest oslcRequest) throws MXException
	{
		this.oslcRequest = oslcRequest;
		// "*" means all attributes, which is held as null properties.
		this.properties = "*".equals(select) ? null : OslcUtils.parseSelect(select);
	}

	public OslcMboJsonSerializer(OslcRequest oslcRequest, Map<String, OslcResourceProperty> properties)
	{
		this.oslcRequest = oslcRequest;
		this.properties = properties;
	}

	public void setRetainMbos(boolean retainMbos)
	{
		this.retainMbos = retainMbos;
	}

	public int getTotalCount()
	{
		return totalCount;
	}

	public JSONObject serializeMbo(MboRemote mbo) throws MXException, RemoteException
	{
		JSONObject jo = new JSONObject();
		// Without a request, nulls are dropped.
		boolean dropNulls = oslcRequest == null || oslcRequest.isDropNulls();
		for (Iterator<MboValueInfo> it = mbo.getThisMboSet().getMboSetInfo().getAttributes(); it.hasNext();)
		{
			MboValueInfo mvi = it.next();
			String name = mvi.getAttributeName().toLowerCase();
			if (properties != null && !selected(name))
				continue;
			if (mbo.isNull(mvi.getAttributeName()))
			{
				if (!dropNulls)
					jo.put(name, null);
				continue;
			}
			jo.put(name, value(mbo, mvi));
		}
		return jo;
	}

	private boolean selected(String name)
	{
		for (String key : properties.keySet())
		{
			// A key may be "{ns}description"; only the part after the brace is compared, ignoring
			// case. A "*" key selects every attribute.
			String local = key.indexOf('}') >= 0 ? key.substring(key.indexOf('}') + 1) : key;
			if (local.equalsIgnoreCase(name) || local.equals("*"))
				return true;
		}
		return false;
	}

	private static Object value(MboRemote mbo, MboValueInfo mvi) throws MXException, RemoteException
	{
		Object value = ConversionUtil.getMboValueAsObject(mvi.getAttributeName(), mbo, mvi.getTypeAsInt());
		if (value instanceof Date)
			return ConversionUtil.dateToString((Date) value);
		return value;
	}

	/**
	 * The records of the set (from the request's page on), as {"member": [...], "responseInfo"}.
	 */
	public JSONObject serializeMboSet(MboSetRemote set) throws MXException, RemoteException
	{
		JSONObject jo = new JSONObject();
		JSONArray members = new JSONArray();
		int pageSize = oslcRequest != null && oslcRequest.getOslcQuery() != null ? oslcRequest.getOslcQuery().getPageSize() : -1;
		// A page number of 0 or less counts as 1.
		int pageNum = oslcRequest != null && oslcRequest.getOslcQuery() != null && oslcRequest.getOslcQuery().getPageNumber() > 0 ? oslcRequest.getOslcQuery().getPageNumber() : 1;
		// For example, a page size of 20 and page 3 give start 40 and records 40 to 59. A page
		// size of 0 or less writes every record from 0.
		int start = pageSize > 0 ? (pageNum - 1) * pageSize : 0;
		for (int i = start; (pageSize <= 0 || i < start + pageSize); i++)
		{
			MboRemote mbo = set.getMbo(i);
			// A null record marks the end of the set, which can end a page early.
			if (mbo == null)
				break;
			members.add(serializeMbo(mbo));
		}
		jo.put("member", members);
		JSONObject info = new JSONObject();
		if (oslcRequest != null && oslcRequest.isCollectionCount())
		{
			// Counted only when asked, by a separate count of the set.
			totalCount = set.count();
			info.put("totalCount", totalCount);
		}
		if (oslcRequest != null && oslcRequest.getOslcRequestURI() != null)
			info.put("href", oslcRequest.getOslcRequestURI());
		jo.put("responseInfo", info);
		return jo;
	}

	public OslcResourceResponse serializeResolvedResource(LocalURIResolver.ResolvedResource rr) throws MXException, RemoteException
	{
		JSONObject jo = rr.getMbo() != null ? serializeMbo(rr.getMbo()) : serializeMboSet(rr.getMboSet());
		try
		{
			OslcResourceResponse resp = new OslcResourceResponse(jo.serialize().getBytes(StandardCharsets.UTF_8), "application/json", null);
			// a domain lookup list carries its tag, and is not sent again while the client's copy has it
			if (rr.getETag() != null)
				resp.setETagWithVary(rr.getETag());
			// Marks the response as not modified, so the client keeps its copy.
			if (rr.isResourceNotModified())
				resp.setResourceNotModifed();
			return resp;
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "mbojsonerror", e);
		}
	}
}
