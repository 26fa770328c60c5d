/*
 * Stand-in for the OSLC query parser library (com.ibm.oslc.query.parser), which no registry
 * serves: the reading of tokens shared by the oslc.where, oslc.select, oslc.orderBy and
 * oslc.searchTerms parsers (syntax of the OSLC Core query specification).
 */
package com.ibm.oslc.query.parser;

import java.util.function.Function;

/**
 * Reads one query parameter's text. A character that starts no token is a lexical error (the
 * parser's TokenMgrError); a token out of place is a syntax error (its ParseException).
 */
public class OslcQueryScanner<E extends Exception>
{
	/** Characters that start a token of some query syntax. */
	private static final String PUNCTUATION = "\"{}[],=!<>+-@^";

	protected final String text;
	protected int pos;
	private final Function<String, E> syntaxError;
	protected final Function<String, Error> lexicalError;

	/** A scanner of the text that reports its errors as the given parser's ParseException and TokenMgrError. */
	protected OslcQueryScanner(String text, Function<String, E> syntaxError, Function<String, Error> lexicalError)
	{
		this.text = text == null ? "" : text;
		this.syntaxError = syntaxError;
		this.lexicalError = lexicalError;
	}

	/** The parse of the whole text: the result, when nothing but white space follows it. */
	protected <T> T whole(T result, String separator) throws E
	{
		if (!atEnd())
			throw unexpected(separator + " or the end");
		return result;
	}

	/** Whether only white space is left. */
	protected boolean atEnd()
	{
		skipSpace();
		return pos >= text.length();
	}

	/** The next character after white space, or 0 at the end. */
	protected char peek()
	{
		skipSpace();
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	/** Takes the character c if it comes next. */
	protected boolean accept(char c)
	{
		if (peek() != c || c == 0)
			return false;
		pos++;
		return true;
	}

	protected void expect(char c) throws E
	{
		if (!accept(c))
			throw unexpected("'" + c + "'");
	}

	/** Takes the word if it comes next, whole. */
	protected boolean acceptWord(String word)
	{
		skipSpace();
		int end = pos + word.length();
		if (!text.startsWith(word, pos) || (end < text.length() && isNameChar(text.charAt(end))))
			return false;
		pos = end;
		return true;
	}

	/** A prefixed name such as dcterms:title or wonum, or the wildcard "*". */
	protected String identifier() throws E
	{
		skipSpace();
		int start = pos;
		while (pos < text.length() && isNameChar(text.charAt(pos)))
			pos++;
		if (pos == start)
			throw unexpected("a property name");
		return text.substring(start, pos);
	}

	/** A double-quoted string, returned as written (quotes and escapes kept). */
	protected String quoted() throws E
	{
		skipSpace();
		int start = pos;
		expect('"');
		while (pos < text.length() && text.charAt(pos) != '"')
			pos += text.charAt(pos) == '\\' ? 2 : 1;
		if (pos >= text.length())
			throw lexicalError.apply("Unterminated string at column " + (start + 1) + " of: " + text);
		pos++;
		return text.substring(start, pos);
	}

	/** The text of a quoted string without its quotes, escapes resolved. */
	protected static String unquote(String quoted)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < quoted.length() - 1; i++)
		{
			char c = quoted.charAt(i);
			if (c == '\\' && i + 1 < quoted.length() - 1)
				c = quoted.charAt(++i);
			sb.append(c);
		}
		return sb.toString();
	}

	/** The error for what stands at the current place when something else was expected. */
	protected E unexpected(String expected)
	{
		skipSpace();
		if (pos < text.length())
		{
			char c = text.charAt(pos);
			if (!isNameChar(c) && PUNCTUATION.indexOf(c) < 0)
				throw lexicalError.apply("Lexical error at column " + (pos + 1) + ": unexpected character '" + c + "' in: " + text);
		}
		return syntaxError.apply("Expected " + expected + " at column " + (pos + 1) + (pos < text.length() ? "" : " (end)") + " of: " + text);
	}

	protected static boolean isNameChar(char c)
	{
		return Character.isLetterOrDigit(c) || "_-.:$*/#%".indexOf(c) >= 0;
	}

	private void skipSpace()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}
}
