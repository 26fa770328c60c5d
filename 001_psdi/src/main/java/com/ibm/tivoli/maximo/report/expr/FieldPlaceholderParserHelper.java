package com.ibm.tivoli.maximo.report.expr;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Placeholders of an expression, written between ampersands (&DATE&, &DATETIME&): the parser
 * keeps them as nodes of their own type, valued with the name between the ampersands, until the
 * expression is validated. It also tells which words are the language's own (SQL keywords and
 * operators written as words); any other word not followed by "(" is a field.
 */
public class FieldPlaceholderParserHelper
{
	/**
	 * 7 is the gap in Node's type numbers (Comma 6, Function 8). It must not collide with any of
	 * them.
	 */
	public static final int Node_Type_FieldPlaceholder = 7;

	/**
	 * Matched ignoring case. A field or function with one of these names cannot be written bare.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
			"CASE", "WHEN", "THEN", "ELSE", "END", "AND", "OR", "NOT", "IS", "NULL", "LIKE", "IN", "BETWEEN"));

	static boolean isKeyword(String word)
	{
		return KEYWORDS.contains(word.toUpperCase());
	}
}
