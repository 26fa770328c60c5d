/*
 * Stand-in for the OSLC query parser library (com.ibm.oslc.query.parser), which no registry
 * serves: parses oslc.orderBy text into its sort keys.
 *   sort_terms := sort_term ("," sort_term)*
 *   sort_term  := ("+" | "-") identifier | identifier "{" sort_terms "}"
 */
package com.ibm.oslc.query.parser.orderBy;

import java.util.ArrayList;
import java.util.List;

import com.ibm.oslc.query.parser.OslcQueryScanner;
import com.ibm.oslc.query.parser.symbols.IOslcSortTerm;

/** Parser of oslc.orderBy. */
public class OslcOrderByParser extends OslcQueryScanner<ParseException>
{
	private OslcOrderByParser(String text)
	{
		super(text, ParseException::new, TokenMgrError::new);
	}

	/** The sort keys, most significant first. */
	public static List<IOslcSortTerm> parse(String text) throws ParseException
	{
		OslcOrderByParser parser = new OslcOrderByParser(text);
		return parser.whole(parser.sortTerms(), "','");
	}

	private List<IOslcSortTerm> sortTerms() throws ParseException
	{
		List<IOslcSortTerm> terms = new ArrayList<IOslcSortTerm>();
		do
		{
			if (accept('+'))
				terms.add(new SortTerm(identifier(), true, null));
			else if (accept('-'))
				terms.add(new SortTerm(identifier(), false, null));
			else
			{
				String identifier = identifier();
				if (!accept('{'))
					throw unexpected("'{' (or '+'/'-' before the property name)");
				List<IOslcSortTerm> nested = sortTerms();
				expect('}');
				terms.add(new SortTerm(identifier, true, nested));
			}
		}
		while (accept(','));
		return terms;
	}

	private static class SortTerm implements IOslcSortTerm
	{
		private final String identifier;
		private final boolean ascending;
		private final List<IOslcSortTerm> nested;

		SortTerm(String identifier, boolean ascending, List<IOslcSortTerm> nested)
		{
			this.identifier = identifier;
			this.ascending = ascending;
			this.nested = nested;
		}

		public String getIdentifier()
		{
			return identifier;
		}

		public boolean isAscending()
		{
			return ascending;
		}

		public List<IOslcSortTerm> getNestedSortTerms()
		{
			return nested;
		}
	}
}
