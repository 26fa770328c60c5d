/*
 * Builds the JSON column list for a structure's list view. The select list comes from the named
 * query template's select clause if it has one, otherwise from oslc.select. Names that are not
 * attributes of the set are dropped. With no select, or "*", every persistent attribute is listed.
 * The answer is {"os": name, "columns": [...]} as application/json.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.util.Iterator;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;

/**
 * The template of a list of a structure's records: its columns (the attributes the request's
 * query template or oslc.select names, else all stored attributes of the primary object), each
 * with its title, type and length.
 */
public class OSListTemplateHandler
{
	public OslcResourceResponse generateListTemplate(String osName, OslcRequest request, MboSetRemote mboSet) throws MXException, RemoteException
	{
		String select = request.getQueryParam("oslc.select");
		String template = request.getQueryTemplate();
		if (template != null)
		{
			// The template is looked up for the requesting person. A missing template, or one
			// without a select clause, leaves oslc.select in force.
			OslcQueryTemplateInfo info = OslcQueryTemplateCache.getInstance().getTemplateByOsAndTemplateName(request.getUserInfo().getPersonId(), osName, template);
			if (info != null && info.getSelectClause() != null)
				select = info.getSelectClause();
		}
		JSONArray columns = new JSONArray();
		if (select != null && !select.trim().equals("*"))
		{
			// The list is split at each comma only, so "wonum, status, foo" gives two columns when
			// foo is not an attribute. Nested selections split into pieces that match no
			// attribute.
			for (String attr : select.split(","))
			{
				MboValueInfo mvi = mboSet.getMboSetInfo().getMboValueInfo(attr.trim().toUpperCase());
				if (mvi != null)
					columns.add(column(mvi));
			}
		}
		else
		{
			for (Iterator<MboValueInfo> it = mboSet.getMboSetInfo().getAttributes(); it.hasNext();)
			{
				MboValueInfo mvi = it.next();
				// Non-persistent attributes are left out of the default column list.
				if (mvi.isPersistent())
					columns.add(column(mvi));
			}
		}
		JSONObject jo = new JSONObject();
		jo.put("os", osName.toLowerCase());
		jo.put("columns", columns);
		return new OslcResourceResponse(OslcUtils.jsonToBytes(jo), "application/json", null);
	}

	private static JSONObject column(MboValueInfo mvi)
	{
		JSONObject col = new JSONObject();
		col.put("attribute", mvi.getAttributeName().toLowerCase());
		col.put("title", mvi.getTitle());
		col.put("type", mvi.getMaxType());
		col.put("length", mvi.getLength());
		return col;
	}
}
