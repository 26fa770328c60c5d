/*
 * Stand-in for the OSLC query parser library (com.ibm.oslc.query.parser), which no registry
 * serves: parses oslc.select (and oslc.properties) text into its properties.
 *   properties := property ("," property)*
 *   property   := identifier ["{" properties "}"]
 */
package com.ibm.oslc.query.parser.select;

import java.util.ArrayList;
import java.util.List;

import com.ibm.oslc.query.parser.OslcQueryScanner;
import com.ibm.oslc.query.parser.symbols.IOslcProperty;

/** Parser of oslc.select. */
public class OslcSelectParser extends OslcQueryScanner<ParseException>
{
	private OslcSelectParser(String text)
	{
		super(text, ParseException::new, TokenMgrError::new);
	}

	/** The selected properties, in the order written. */
	public static List<IOslcProperty> parse(String text) throws ParseException
	{
		OslcSelectParser parser = new OslcSelectParser(text);
		return parser.whole(parser.properties(), "','");
	}

	private List<IOslcProperty> properties() throws ParseException
	{
		List<IOslcProperty> properties = new ArrayList<IOslcProperty>();
		do
		{
			String identifier = identifier();
			List<IOslcProperty> nested = null;
			if (accept('{'))
			{
				nested = properties();
				expect('}');
			}
			properties.add(new Property(identifier, nested));
		}
		while (accept(','));
		return properties;
	}

	private static class Property implements IOslcProperty
	{
		private final String identifier;
		private final List<IOslcProperty> nested;

		Property(String identifier, List<IOslcProperty> nested)
		{
			this.identifier = identifier;
			this.nested = nested;
		}

		public String getIdentifierWildcard()
		{
			return identifier;
		}

		public List<IOslcProperty> getNestedProperties()
		{
			return nested;
		}
	}
}
