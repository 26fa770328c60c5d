/*
 * Builds one SQL group-by query from the request's gbcols and gbsortby values, runs it through
 * DBManager, and returns the rows as a JSON array. Every attribute named in gbcols or gbsortby
 * (except "count") goes through column() first. The set's complete where clause limits which
 * records are counted. The select lists groups, then aggregates, then count(*), and the row loop
 * reads values back by those positions.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.server.DBManager;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Groups the records the set's query selects by the attributes of gbcols: one object a group with
 * the group's values and its "count"; "sum.ATTR", "avg.ATTR", "min.ATTR" and "max.ATTR" in gbcols
 * add those aggregates. gbsortby orders the groups ("-count": most first).
 */
public class AggregationHandler
{
	private MboSetRemote mboSet;
	private OslcRequest request;

	public AggregationHandler(MboSetRemote mboSet, OslcRequest request)
	{
		this.mboSet = mboSet;
		this.request = request;
	}

	/**
	 * osName is not used; this builds the same handler as the two-argument constructor.
	 */
	public AggregationHandler(MboSetRemote mboSet, OslcRequest request, String osName)
	{
		this(mboSet, request);
	}

	public OslcResourceResponse getResponse() throws MXException, RemoteException
	{
		String cols = request.getGroupByAttributes();
		if (cols == null || cols.trim().isEmpty())
			throw new MXApplicationException("oslc", "nogroupbyattr");
		List<String> groups = new ArrayList<String>();
		List<String> aggregates = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		for (String col : cols.split(","))
		{
			col = col.trim();
			int dot = col.indexOf('.');
			// Only the text before the first dot can name a function: "sum.linecost" becomes
			// sum(linecost), keyed "sum.linecost"; any other item is a group column.
			String fn = dot > 0 ? col.substring(0, dot).toLowerCase() : null;
			if (fn != null && (fn.equals("sum") || fn.equals("avg") || fn.equals("min") || fn.equals("max")))
			{
				aggregates.add(fn + "(" + column(col.substring(dot + 1)) + ")");
				names.add(fn + "." + col.substring(dot + 1).toLowerCase());
			}
			else
				groups.add(column(col));
		}
		StringBuilder sql = new StringBuilder("select ");
		for (String g : groups)
			sql.append(g).append(", ");
		for (String a : aggregates)
			sql.append(a).append(", ");
		// count(*) always comes last, which is why the loop reads it at row.length - 1.
		sql.append("count(*) from ").append(mboSet.getMboSetInfo().getEntityName().toLowerCase());
		String where = mboSet.getCompleteWhere();
		if (where != null && !where.trim().isEmpty())
			sql.append(" where ").append(where);
		// With only aggregates in gbcols there is no group by, so the query gives a single row
		// over all selected records.
		if (!groups.isEmpty())
			sql.append(" group by ").append(String.join(", ", groups));
		String sort = request.getGroupBySortOrder();
		if (sort != null && !sort.trim().isEmpty())
		{
			// "-count" sorts by count(*) descending; "status" or "+status" sorts ascending on that
			// checked column.
			boolean desc = sort.startsWith("-");
			String by = sort.replaceFirst("^[-+]", "").trim();
			sql.append(" order by ").append(by.equalsIgnoreCase("count") ? "count(*)" : column(by)).append(desc ? " desc" : " asc");
		}
		JSONArray result = new JSONArray();
		try
		{
			for (Object[] row : DBManager.query(sql.toString()))
			{
				JSONObject jo = new JSONObject();
				for (int i = 0; i < groups.size(); i++)
					jo.put(groups.get(i), row[i] == null ? null : row[i] instanceof Number ? row[i] : row[i].toString());
				// names and aggregates were filled together, so the offset i - groups.size() lines
				// each aggregate up with its name.
				for (int i = groups.size(); i < groups.size() + aggregates.size(); i++)
					jo.put(names.get(i - groups.size()), row[i]);
				jo.put("count", ((Number) row[row.length - 1]).longValue());
				result.add(jo);
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		return new OslcResourceResponse(OslcUtils.jsonarrayToBytes(result), "application/json", null);
	}

	private String column(String attr) throws MXException, RemoteException
	{
		// The attribute is looked up in upper case; an unknown one fails with invalidproperty,
		// naming the input as given.
		MboValueInfo mvi = mboSet.getMboSetInfo().getMboValueInfo(attr.trim().toUpperCase());
		if (mvi == null)
			throw new MXApplicationException("oslc", "invalidproperty", new String[] { attr });
		return mvi.getAttributeName().toLowerCase();
	}
}
