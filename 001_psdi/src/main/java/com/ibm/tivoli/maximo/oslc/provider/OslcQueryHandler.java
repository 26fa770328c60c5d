package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import com.ibm.oslc.query.parser.orderBy.OslcOrderByParser;
import com.ibm.oslc.query.parser.symbols.IOslcSortTerm;
import com.ibm.oslc.query.parser.symbols.IOslcTerm;
import com.ibm.oslc.query.parser.where.OslcWhereParser;
import com.ibm.tivoli.oslc.OslcQuery;

import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Applies the query of a request to the set of a resource's records: oslc.where (terms joined by
 * "and", or by "or" with opmodeor=1) as the set's where clause, oslc.searchTerms over the
 * attributes of searchAttributes, and oslc.orderBy ("+attr,-attr") as its order. A term compares an
 * attribute with a value (=, !=, <, >, <=, >=, or "in" a list); a string value with % matches by
 * like. Values are bound through SqlFormat by the attribute's type.
 */
public class OslcQueryHandler
{
	public void handleQueryClause(String osName, MboSetRemote mboSet, OslcRequest oslcRequest, Map<String, String> prefixNsMap) throws MXException, RemoteException
	{
		OslcQuery query = oslcRequest.getOslcQuery();
		// Without a parsed query nothing is applied, and that includes the saved query below.
		if (query == null)
			return;
		String searchAttributes = oslcRequest.getQueryParam("searchAttributes");
		applyQuery(mboSet, query.getOslcWhere(), query.getOslcSearchTerms(), searchAttributes, query.getOslcOrderBy(), oslcRequest.getBooleanQueryParam("opmodeor", false));
		// The saved query runs after the where clause and order are set, so it works on the set
		// they already shaped, and the set is reset a second time.
		if (oslcRequest.getSavedQuery() != null && !oslcRequest.getSavedQuery().isEmpty())
			applySavedQuery(osName, mboSet, oslcRequest.getSavedQuery(), oslcRequest.getSavedQueryParams());
	}

	/**
	 * Applies the structure's saved query of that name to the set: its method is called on a new
	 * definition object with the set, and with the "sqp:" parameters, in the order of their names,
	 * for its String parameters.
	 */
	static void applySavedQuery(String osName, MboSetRemote mboSet, String name, Map<String, String> params) throws MXException, RemoteException
	{
		OslcResourceInfo info = OslcResourceCache.getInstance().getOslcResourceInfo(osName.toUpperCase());
		SavedQueryInfo saved = info == null ? null : info.getSavedQueryMap().get(name);
		if (saved == null || saved.getMethod() == null)
			throw new MXApplicationException("oslc", "invalidsavedquery", new String[] { name, osName });
		java.lang.reflect.Method method = saved.getMethod();
		Object[] args = new Object[method.getParameterCount()];
		// The TreeMap sorts the "sqp:" parameters by name, so {b=2, a=1} fills the String
		// parameters with "1" and then "2". Surplus values are dropped. String parameters beyond
		// the values, and parameters of other types, stay null.
		java.util.Iterator<String> values = new java.util.TreeMap<String, String>(params).values().iterator();
		for (int i = 0; i < args.length; i++)
		{
			// The set is tested first, so a parameter the set is an instance of gets the set even
			// when it could also take a String.
			if (method.getParameterTypes()[i].isInstance(mboSet))
				args[i] = mboSet;
			else if (method.getParameterTypes()[i] == String.class && values.hasNext())
				args[i] = values.next();
		}
		try
		{
			// Each run creates a new instance through the public no-argument constructor. A class
			// without one fails below as invalidsavedquery.
			method.invoke(method.getDeclaringClass().getConstructor().newInstance(), args);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// A business error from the query method is rethrown unchanged so the client sees its
			// own message. Anything else is wrapped.
			if (e.getCause() instanceof MXException)
				throw (MXException) e.getCause();
			throw new MXApplicationException("oslc", "invalidsavedquery", new String[] { name, osName }, e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new MXApplicationException("oslc", "invalidsavedquery", new String[] { name, osName }, e);
		}
		mboSet.reset();
	}

	/**
	 * Sets the where clause and order of the set from the parsed terms; a set whose query changed
	 * is reset.
	 */
	static void applyQuery(MboSetRemote mboSet, List<IOslcTerm> where, List<String> searchTerms, String searchAttributes, List<IOslcSortTerm> orderBy, boolean or) throws MXException, RemoteException
	{
		StringBuilder clause = new StringBuilder();
		SqlFormat[] format = new SqlFormat[1];
		List<Object[]> binds = new java.util.ArrayList<Object[]>();
		MboSetInfo info = mboSet.getMboSetInfo();
		if (where != null && !where.isEmpty())
		{
			for (IOslcTerm term : where)
			{
				// All where terms are joined by the same operator, so "and" and "or" cannot be
				// mixed in one query.
				if (clause.length() > 0)
					clause.append(or ? " or " : " and ");
				appendTerm(clause, binds, info, term);
			}
		}
		if (searchTerms != null && !searchTerms.isEmpty() && searchAttributes != null && searchAttributes.trim().length() > 0)
		{
			StringBuilder search = new StringBuilder();
			for (String attr : searchAttributes.split(","))
			{
				MboValueInfo mvi = attribute(info, attr);
				for (String term : searchTerms)
				{
					if (search.length() > 0)
						search.append(" or ");
					// Placeholders are numbered from 1 in the order binds are added, and ":n"
					// takes binds.size() right after the add, so the text and the list stay
					// aligned. With where a=1, b=2, the result is "a = :1 and b = :2".
					binds.add(new Object[] { mvi.getAttributeName(), "%" + term + "%" });
					// Every term is matched anywhere in every search attribute, ignoring case.
					// Attributes "description,location" with the term pump give two like tests
					// joined by "or".
					search.append("upper(").append(mvi.getAttributeName().toLowerCase()).append(") like upper(:").append(binds.size()).append(")");
				}
			}
			if (clause.length() > 0)
				clause.insert(0, "(").append(") and (").append(search).append(")");
			else
				clause.append(search);
		}
		boolean changed = false;
		if (clause.length() > 0)
		{
			format[0] = new SqlFormat(mboSet.getUserInfo(), clause.toString());
			for (int i = 0; i < binds.size(); i++)
			{
				Object[] b = binds.get(i);
				// Each value is bound as text under its attribute's name, so SqlFormat converts it
				// by that attribute's type.
				format[0].setObject(i + 1, info.getObjectName(), (String) b[0], (String) b[1]);
			}
			mboSet.setWhere(format[0].format());
			changed = true;
		}
		if (orderBy != null && !orderBy.isEmpty())
		{
			StringBuilder order = new StringBuilder();
			for (IOslcSortTerm sort : orderBy)
			{
				if (order.length() > 0)
					order.append(", ");
				// Order terms are looked up as attributes, so an unknown one fails with
				// invalidproperty and does not reach SQL.
				order.append(attribute(info, sort.getIdentifier()).getAttributeName().toLowerCase()).append(sort.isAscending() ? " asc" : " desc");
			}
			mboSet.setOrderBy(order.toString());
			changed = true;
		}
		// The set is reset only when its where clause or order was set, so an empty query leaves
		// loaded records alone.
		if (changed)
			mboSet.reset();
	}

	private static void appendTerm(StringBuilder clause, List<Object[]> binds, MboSetInfo info, IOslcTerm term) throws MXException
	{
		// Nested selections such as attr{...} are rejected, not ignored.
		if (term.getNestedTerms() != null)
			throw new MXApplicationException("oslc", "unsupportedwhere", new String[] { term.getIdentifierWildcard() + "{...}" });
		MboValueInfo mvi = attribute(info, term.getIdentifierWildcard());
		String column = mvi.getAttributeName().toLowerCase();
		String op = term.getOperator();
		if ("in".equals(op))
		{
			clause.append(column).append(" in (");
			String[] values = term.getInValues();
			for (int i = 0; i < values.length; i++)
			{
				if (i > 0)
					clause.append(", ");
				binds.add(new Object[] { mvi.getAttributeName(), value(mvi, values[i]) });
				clause.append(":").append(binds.size());
			}
			clause.append(")");
			return;
		}
		String value = value(mvi, term.getValue());
		binds.add(new Object[] { mvi.getAttributeName(), value });
		// With = or !=, a value holding % becomes like or not like; other operators compare it as
		// it is. description="pump%" gives "description like :1".
		if (value != null && value.indexOf('%') >= 0 && ("=".equals(op) || "!=".equals(op)))
			clause.append(column).append("!=".equals(op) ? " not like :" : " like :").append(binds.size());
		else
			clause.append(column).append(" ").append("!=".equals(op) ? "<>" : op).append(" :").append(binds.size());
	}

	/**
	 * The attribute a property names (any namespace prefix left off).
	 */
	private static MboValueInfo attribute(MboSetInfo info, String identifier) throws MXException
	{
		String name = identifier.trim();
		// Only the part after the first colon is kept, so "spi:assetnum" and "assetnum" name the
		// same attribute. The prefix itself is not looked up.
		int colon = name.indexOf(':');
		if (colon >= 0)
			name = name.substring(colon + 1);
		MboValueInfo mvi = info.getMboValueInfo(name.toUpperCase());
		if (mvi == null)
			throw new MXApplicationException("oslc", "invalidproperty", new String[] { identifier });
		return mvi;
	}

	/**
	 * The value of a term without its quotes (and its type or language suffix); a number must be
	 * one for a numeric attribute, a date in the ISO form (as records give theirs) for a date one.
	 */
	private static String value(MboValueInfo mvi, String raw) throws MXException
	{
		String value = raw;
		// A quoted value keeps the text between the first and the last quote, so
		// "\"abc\"^^xsd:string" gives abc, and an escaped quote becomes a plain one.
		if (value.startsWith("\""))
		{
			int end = value.lastIndexOf('"');
			value = value.substring(1, end).replace("\\\"", "\"");
		}
		else if (value.startsWith("<"))
			throw new MXApplicationException("oslc", "unsupportedwhere", new String[] { raw });
		if (psdi.util.MaxType.isNumeric(mvi.getTypeAsInt()))
		{
			try
			{
				// The parse only checks the value; the original text is what gets bound.
				Double.parseDouble(value.trim());
			}
			catch (NumberFormatException e)
			{
				throw new MXApplicationException("oslc", "invalidnumber", new String[] { mvi.getAttributeName(), value });
			}
		}
		else if (mvi.getTypeAsInt() == psdi.util.MaxType.DATE || mvi.getTypeAsInt() == psdi.util.MaxType.DATETIME)
		{
			try
			{
				// This only checks the date; the text itself is bound and SqlFormat converts it.
				psdi.util.MXFormat.jmigStringToDateTime(value);
			}
			catch (MXException e)
			{
				throw new MXApplicationException("oslc", "invaliddate", new String[] { mvi.getAttributeName(), value });
			}
		}
		return value;
	}

	/**
	 * The terms of an oslc.where text.
	 */
	static List<IOslcTerm> parseWhere(String where) throws MXException
	{
		try
		{
			return OslcWhereParser.parse(where);
		}
		catch (Exception | Error e)
		{
			throw new MXApplicationException("oslc", "invalidwhere", new String[] { where }, e);
		}
	}

	/**
	 * The terms of an oslc.orderBy text.
	 */
	static List<IOslcSortTerm> parseOrderBy(String orderBy) throws MXException
	{
		try
		{
			return OslcOrderByParser.parse(orderBy);
		}
		catch (Exception | Error e)
		{
			throw new MXApplicationException("oslc", "invalidorderby", new String[] { orderBy }, e);
		}
	}
}
