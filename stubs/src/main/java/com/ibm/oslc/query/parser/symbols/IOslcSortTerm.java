/*
 * Stand-in for the OSLC query parser library (com.ibm.oslc.query.parser), which no registry
 * serves: one key of a parsed oslc.orderBy.
 */
package com.ibm.oslc.query.parser.symbols;

import java.util.List;

/** A sort key, "+identifier" or "-identifier", or "identifier{keys}" sorting by a referenced resource's properties. */
public interface IOslcSortTerm
{
	/** The property name as written (prefixed name). */
	public String getIdentifier();

	/** True for "+", false for "-"; true for a scoped key. */
	public boolean isAscending();

	/** The keys inside a scoped key's braces, or null. */
	public List<IOslcSortTerm> getNestedSortTerms();
}
