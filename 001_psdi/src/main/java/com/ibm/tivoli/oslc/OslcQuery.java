/*
 * Parses the request parameters once, in the constructor, into the lists and numbers the getters
 * return. A parameter that is absent, has no values, or whose first value is blank counts as not
 * given. Its field then stays null, or keeps its default: -1 for the page size and 1 for the page
 * number. A bad parameter throws one of the parsers' ParseExceptions or one of the two page
 * exceptions, so the object is never built. applyQueryTemplate may be called afterwards to fill
 * the select, order and page size from a stored template.
 */
package com.ibm.tivoli.oslc;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.oslc.query.parser.orderBy.OslcOrderByParser;
import com.ibm.oslc.query.parser.searchTerms.OslcSearchTermsParser;
import com.ibm.oslc.query.parser.select.OslcSelectParser;
import com.ibm.oslc.query.parser.symbols.IOslcProperty;
import com.ibm.oslc.query.parser.symbols.IOslcSortTerm;
import com.ibm.oslc.query.parser.symbols.IOslcTerm;
import com.ibm.oslc.query.parser.where.OslcWhereParser;

import psdi.server.DBManager;

/**
 * The OSLC query of a request, parsed from its parameters: oslc.select, oslc.properties,
 * oslc.where, oslc.orderBy, oslc.searchTerms, oslc.prefixes ("p=&lt;uri&gt;,..."),
 * oslc.pageSize and pageno.
 */
public class OslcQuery {

	private Map<String, String[]> queryParams;
	private List<IOslcProperty> oslcSelect;
	private List<IOslcProperty> oslcProperties;
	private List<IOslcTerm> oslcWhere;
	private List<IOslcSortTerm> oslcOrderBy;
	private List<String> oslcSearchTerms;
	/**
	 * Maps each prefix to its namespace URI in the order the entries appear; if a prefix is
	 * repeated, its last URI wins.
	 */
	private Map<String, String> oslcPrefixMap = new LinkedHashMap<String, String>();
	/**
	 * -1 means the request asked for no page size; applyQueryTemplate tests for this value to
	 * decide whether it may fill the size in.
	 */
	private int pageSize = -1;
	private int pageNumber = 1;

	/**
	 * The query of an oslc.where text alone.
	 */
	public OslcQuery(String oslcWhere) throws com.ibm.oslc.query.parser.select.ParseException,
			com.ibm.oslc.query.parser.where.ParseException, com.ibm.oslc.query.parser.searchTerms.ParseException,
			com.ibm.oslc.query.parser.orderBy.ParseException, InvalidPageSizeException, InvalidPageReferenceException {
		this(java.util.Collections.singletonMap("oslc.where", new String[] { oslcWhere }));
	}

	public OslcQuery(Map<String, String[]> queryParams) throws com.ibm.oslc.query.parser.select.ParseException,
			com.ibm.oslc.query.parser.where.ParseException, com.ibm.oslc.query.parser.searchTerms.ParseException,
			com.ibm.oslc.query.parser.orderBy.ParseException, InvalidPageSizeException, InvalidPageReferenceException {
		// A null map is replaced by an empty one, so param() never has to check for null.
		this.queryParams = queryParams == null ? new HashMap<String, String[]>() : queryParams;
		String select = param("oslc.select");
		if (select != null) {
			oslcSelect = OslcSelectParser.parse(select);
		}
		String properties = param("oslc.properties");
		if (properties != null) {
			oslcProperties = OslcSelectParser.parse(properties);
		}
		String where = param("oslc.where");
		if (where != null) {
			oslcWhere = OslcWhereParser.parse(where);
		}
		String orderBy = param("oslc.orderBy");
		if (orderBy != null) {
			oslcOrderBy = OslcOrderByParser.parse(orderBy);
		}
		String searchTerms = param("oslc.searchTerms");
		if (searchTerms != null) {
			oslcSearchTerms = OslcSearchTermsParser.parse(searchTerms);
		}
		String prefixes = param("oslc.prefixes");
		if (prefixes != null) {
			for (String prefix : prefixes.split(",")) {
				int eq = prefix.indexOf('=');
				if (eq > 0) {
					String uri = prefix.substring(eq + 1).trim();
					if (uri.startsWith("<") && uri.endsWith(">")) {
						uri = uri.substring(1, uri.length() - 1);
					}
					oslcPrefixMap.put(prefix.substring(0, eq).trim(), uri);
				}
			}
		}
		setPageSize(param("oslc.pageSize"));
		String pageno = param("pageno");
		if (pageno != null) {
			try {
				// The text is trimmed before parsing, so " 2 " gives page 2. "0", "-1" and "two"
				// all throw InvalidPageReferenceException carrying the text as given.
				pageNumber = Integer.parseInt(pageno.trim());
			} catch (NumberFormatException e) {
				throw new InvalidPageReferenceException(pageno);
			}
			if (pageNumber < 1) {
				throw new InvalidPageReferenceException(pageno);
			}
		}
	}

	private String param(String name) {
		String[] values = queryParams.get(name);
		// Only the first value counts. A value made only of spaces is treated as absent, but any
		// other value is returned untrimmed.
		return values == null || values.length == 0 || values[0] == null || values[0].trim().length() == 0 ? null : values[0];
	}

	private void setPageSize(String size) throws InvalidPageSizeException {
		if (size == null) {
			return;
		}
		try {
			// "25" gives 25; "abc" and "0" both throw InvalidPageSizeException carrying the text
			// as given.
			pageSize = Integer.parseInt(size.trim());
		} catch (NumberFormatException e) {
			throw new InvalidPageSizeException(size);
		}
		if (pageSize < 1) {
			throw new InvalidPageSizeException(size);
		}
	}

	public String[] getQueryParam(String name) {
		return queryParams.get(name);
	}

	public List<IOslcProperty> getOslcSelect() {
		return oslcSelect;
	}

	public List<IOslcProperty> getOslcProperties() {
		return oslcProperties;
	}

	public List<IOslcTerm> getOslcWhere() {
		return oslcWhere;
	}

	public List<IOslcSortTerm> getOslcOrderBy() {
		return oslcOrderBy;
	}

	public List<String> getOslcSearchTerms() {
		return oslcSearchTerms;
	}

	public Map<String, String> getOslcPrefixMap() {
		return oslcPrefixMap;
	}

	/**
	 * The page size asked for, or -1 for none.
	 */
	public int getPageSize() {
		return pageSize;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String getTimeLineAttribute() {
		return param("tlattribute");
	}

	/**
	 * Applies the query template named by the querytemplate parameter (an OSLCQUERYTEMPLATE row of
	 * the object structure, the person's own before a shared one): its select, order and page
	 * size stand where the request gives none.
	 */
	public void applyQueryTemplate(String personId, String osName) throws com.ibm.oslc.query.parser.select.ParseException,
			com.ibm.oslc.query.parser.orderBy.ParseException, InvalidPageSizeException {
		String name = param("querytemplate");
		List<Object[]> rows;
		try {
			// The template name comes from the querytemplate parameter, and the object structure
			// name is upper-cased before matching. A database error is rethrown unchecked.
			rows = DBManager.query("select selectclause, orderbyclause, pagesize from oslcquerytemplate where templatename = ?"
					+ " and intobjectname = ? and (personid = ? or personid is null) order by personid", name, osName.toUpperCase(), personId);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		if (rows.isEmpty()) {
			return;
		}
		// Only the first row is used. Each of its three columns fills only a field the request
		// left unset, and a null column leaves that field as it is.
		Object[] row = rows.get(0);
		if (oslcSelect == null && row[0] != null) {
			oslcSelect = OslcSelectParser.parse((String) row[0]);
		}
		if (oslcOrderBy == null && row[1] != null) {
			oslcOrderBy = OslcOrderByParser.parse((String) row[1]);
		}
		if (pageSize == -1 && row[2] != null) {
			// The stored page size goes through the same check as oslc.pageSize, so a stored value
			// below 1 throws here.
			setPageSize(row[2].toString());
		}
	}
}
