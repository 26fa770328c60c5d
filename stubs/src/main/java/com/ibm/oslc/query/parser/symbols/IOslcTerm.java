/*
 * Stand-in for the OSLC query parser library (com.ibm.oslc.query.parser), which no registry
 * serves: one term of a parsed oslc.where.
 */
package com.ibm.oslc.query.parser.symbols;

import java.util.List;

/**
 * A term of oslc.where: "identifier op value", "identifier in [values]", or a scoped term
 * "identifier{terms}" whose terms apply to the resource the identifier refers to.
 */
public interface IOslcTerm
{
	/** The property name as written (prefixed name), or "*". */
	public String getIdentifierWildcard();

	/** One of = != < > <= >=, "in", or null for a scoped term. */
	public String getOperator();

	/** The value as written (a string keeps its quotes), or null for "in" and scoped terms. */
	public String getValue();

	/** The values of an "in" term as written, or null. */
	public String[] getInValues();

	/** The terms inside a scoped term's braces, or null. */
	public List<IOslcTerm> getNestedTerms();
}
