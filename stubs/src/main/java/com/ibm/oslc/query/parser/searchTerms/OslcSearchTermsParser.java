/*
 * Stand-in for the OSLC query parser library (com.ibm.oslc.query.parser), which no registry
 * serves: parses oslc.searchTerms text into its phrases.
 *   search_terms := "string" ("," "string")*
 */
package com.ibm.oslc.query.parser.searchTerms;

import java.util.ArrayList;
import java.util.List;

import com.ibm.oslc.query.parser.OslcQueryScanner;

/** Parser of oslc.searchTerms. */
public class OslcSearchTermsParser extends OslcQueryScanner<ParseException>
{
	private OslcSearchTermsParser(String text)
	{
		super(text, ParseException::new, TokenMgrError::new);
	}

	/** The search phrases, without their quotes, escapes resolved. */
	public static List<String> parse(String text) throws ParseException
	{
		OslcSearchTermsParser parser = new OslcSearchTermsParser(text);
		List<String> terms = new ArrayList<String>();
		do
			terms.add(unquote(parser.quoted()));
		while (parser.accept(','));
		return parser.whole(terms, "','");
	}
}
