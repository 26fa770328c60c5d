/*
 * Holds the query parts of a request for a set of related records and applies them to that set in
 * handleQueryClause. The search terms are parsed first, then the where and orderBy texts are
 * parsed and handed with the terms, searchAttributes and opModeOr to OslcQueryHandler.applyQuery.
 * After that the domain's internal where and the time line range are set on the same set. The
 * setters only take effect when called before handleQueryClause.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.util.List;

import com.ibm.oslc.query.parser.searchTerms.OslcSearchTermsParser;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Applies a query to a set of related records (a child collection of a resource, or a
 * relationship followed from a record): its oslc.where, oslc.orderBy, oslc.searchTerms with
 * searchAttributes, a domain's internal values and a time line range.
 */
public class OslcChildQueryHandler
{
	private MboSetRemote mboSet;
	private String where;
	private String orderBy;
	private String searchTerms;
	private String searchAttributes;
	private boolean opModeOr;
	private String domainInternalWhere = null;
	private String tlRange = null;
	private String tlAttribute = null;

	/**
	 * The query of the request's own parameters.
	 */
	public OslcChildQueryHandler(MboSetRemote mboSet, OslcRequest oslcRequest) throws MXException
	{
		// Blank where, orderBy or searchTerms values from the request are treated as absent later
		// on, and opmodeor defaults to false.
		this(mboSet, oslcRequest.getQueryParam("oslc.where"), oslcRequest.getQueryParam("oslc.orderBy"), oslcRequest.getQueryParam("oslc.searchTerms"), oslcRequest.getQueryParam("searchAttributes"), oslcRequest.getBooleanQueryParam("opmodeor", false));
		setTimeLineQuery(oslcRequest.getTimeLineRange(), oslcRequest.getTimeLineAttribute());
	}

	public OslcChildQueryHandler(MboSetRemote mboSet, String where, String orderBy, String searchTerms, String searchAttributes, boolean opModeOr)
	{
		this.mboSet = mboSet;
		this.where = where;
		this.orderBy = orderBy;
		this.searchTerms = searchTerms;
		this.searchAttributes = searchAttributes;
		this.opModeOr = opModeOr;
	}

	public void setDomainInternalWhere(String domainInternalWhere)
	{
		this.domainInternalWhere = domainInternalWhere;
	}

	public void setTimeLineQuery(String tlRange, String tlAttribute)
	{
		this.tlRange = tlRange;
		this.tlAttribute = tlAttribute;
	}

	public void handleQueryClause() throws MXException, RemoteException
	{
		List<String> terms = null;
		// Blank or whitespace-only search terms skip parsing, so applyQuery gets null terms.
		if (searchTerms != null && searchTerms.trim().length() > 0)
		{
			try
			{
				terms = OslcSearchTermsParser.parse(searchTerms);
			}
			catch (Exception | Error e)
			{
				// Any parser failure, Error included, becomes an application error carrying the
				// raw terms, which OslcErrorHandler answers with 400.
				throw new MXApplicationException("oslc", "invalidsearchterms", new String[] { searchTerms }, e);
			}
		}
		// A blank where or orderBy is passed as null rather than parsed.
		OslcQueryHandler.applyQuery(mboSet, where == null || where.trim().isEmpty() ? null : OslcQueryHandler.parseWhere(where), terms, searchAttributes,
				orderBy == null || orderBy.trim().isEmpty() ? null : OslcQueryHandler.parseOrderBy(orderBy), opModeOr);
		// Applied after the query so the domain restriction is added to the set on top of the
		// request's own filter.
		if (domainInternalWhere != null)
			OslcUtils.setDomainInternalWhere(mboSet, domainInternalWhere);
		// The time line applies only when both range and attribute are set; either one alone is
		// ignored.
		if (tlRange != null && tlAttribute != null)
			OslcUtils.handleTimeLineQuery(mboSet, tlAttribute, tlRange);
	}
}
