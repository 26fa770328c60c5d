package com.ibm.tivoli.maximo.oslc.provider;

import java.util.ArrayList;
import java.util.List;

/**
 * A query template of an object structure (an OSLCQUERYTEMPLATE row): its select clause, its order
 * and its page size. The attributes it selects are also those a list shows.
 */
public class OslcQueryTemplateInfo
{
	private String selectClause;
	private String orderByClause;
	private String pagesize;

	public OslcQueryTemplateInfo(String selectClause, String orderByClause, Object pagesize)
	{
		this.selectClause = selectClause;
		this.orderByClause = orderByClause;
		// The page size is kept as text whatever numeric type arrives; null stays null.
		this.pagesize = pagesize == null ? null : pagesize.toString();
	}

	public String getSelectClause()
	{
		return selectClause;
	}

	/**
	 * The attributes the select clause names, in its order.
	 */
	public List<String> getSelectAttrArray()
	{
		return split(selectClause);
	}

	public List<String> getVisibleList()
	{
		// The list is rebuilt from the select clause on every call.
		return getSelectAttrArray();
	}

	/**
	 * The order terms ("+attr", "-attr").
	 */
	public List<String> getOrderbyAttrList()
	{
		return split(orderByClause);
	}

	public String getPagesize()
	{
		return pagesize;
	}

	private static List<String> split(String clause)
	{
		// A null clause gives null, not an empty list. Blank parts are dropped and the rest
		// trimmed, so " a, ,b" gives [a, b].
		if (clause == null)
			return null;
		List<String> list = new ArrayList<String>();
		for (String part : clause.split(","))
		{
			if (part.trim().length() > 0)
				list.add(part.trim());
		}
		return list;
	}
}
