/*
 * Stand-in for the OSLC query parser library (com.ibm.oslc.query.parser), which no registry
 * serves: parses oslc.where text into its terms.
 *   compound := simple ("and" simple)*
 *   simple   := identifier ( op value | "in" "[" value ("," value)* "]" | "{" compound "}" )
 *   op       := = | != | < | > | <= | >=
 *   value    := "string" ["^^" type | "@" lang] | <uri> | number | true | false
 */
package com.ibm.oslc.query.parser.where;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.oslc.query.parser.OslcQueryScanner;
import com.ibm.oslc.query.parser.symbols.IOslcTerm;

/** Parser of oslc.where. */
public class OslcWhereParser extends OslcQueryScanner<ParseException>
{
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	private OslcWhereParser(String text)
	{
		super(text, ParseException::new, TokenMgrError::new);
	}

	/** The terms of the where text, which are all to hold (joined by "and"). */
	public static List<IOslcTerm> parse(String text) throws ParseException
	{
		OslcWhereParser parser = new OslcWhereParser(text);
		return parser.whole(parser.compound(), "\"and\"");
	}

	private List<IOslcTerm> compound() throws ParseException
	{
		List<IOslcTerm> terms = new ArrayList<IOslcTerm>();
		do
			terms.add(simple());
		while (acceptWord("and"));
		return terms;
	}

	private IOslcTerm simple() throws ParseException
	{
		String identifier = identifier();
		if (accept('{'))
		{
			List<IOslcTerm> nested = compound();
			expect('}');
			return new Term(identifier, null, null, null, nested);
		}
		if (acceptWord("in"))
		{
			expect('[');
			List<String> values = new ArrayList<String>();
			do
				values.add(value());
			while (accept(','));
			expect(']');
			return new Term(identifier, "in", null, values.toArray(new String[values.size()]), null);
		}
		String op = operator();
		return new Term(identifier, op, value(), null, null);
	}

	private String operator() throws ParseException
	{
		if (accept('='))
			return "=";
		if (accept('!'))
		{
			if (text.startsWith("=", pos))
			{
				pos++;
				return "!=";
			}
			throw unexpected("'=' after '!'");
		}
		for (String op : new String[] {"<", ">"})
		{
			if (accept(op.charAt(0)))
			{
				if (text.startsWith("=", pos))
				{
					pos++;
					return op + "=";
				}
				return op;
			}
		}
		throw unexpected("a comparison operator or \"in\"");
	}

	private String value() throws ParseException
	{
		char c = peek();
		int start = pos;
		if (c == '"')
		{
			quoted();
			if (text.startsWith("^^", pos))
			{
				pos += 2;
				identifier();
			}
			else if (text.startsWith("@", pos))
			{
				pos++;
				identifier();
			}
			return text.substring(start, pos);
		}
		if (c == '<')
		{
			int end = text.indexOf('>', pos);
			if (end < 0)
				throw lexicalError.apply("Unterminated URI at column " + (pos + 1) + " of: " + text);
			pos = end + 1;
			return text.substring(start, pos);
		}
		if (acceptWord("true") || acceptWord("false"))
			return text.substring(start, pos);
		Matcher m = NUMBER.matcher(text).region(pos, text.length());
		if (m.lookingAt() && (m.end() == text.length() || !isNameChar(text.charAt(m.end()))))
		{
			pos = m.end();
			return m.group();
		}
		throw unexpected("a value");
	}

	private static class Term implements IOslcTerm
	{
		private final String identifier;
		private final String operator;
		private final String value;
		private final String[] inValues;
		private final List<IOslcTerm> nested;

		Term(String identifier, String operator, String value, String[] inValues, List<IOslcTerm> nested)
		{
			this.identifier = identifier;
			this.operator = operator;
			this.value = value;
			this.inValues = inValues;
			this.nested = nested;
		}

		public String getIdentifierWildcard()
		{
			return identifier;
		}

		public String getOperator()
		{
			return operator;
		}

		public String getValue()
		{
			return value;
		}

		public String[] getInValues()
		{
			return inValues;
		}

		public List<IOslcTerm> getNestedTerms()
		{
			return nested;
		}
	}
}
