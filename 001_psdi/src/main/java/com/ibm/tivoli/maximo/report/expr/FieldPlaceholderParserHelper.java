package com.ibm.tivoli.maximo.report.expr;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells the parser which words of an expression are the language's own (SQL keywords and
 * operators written as words); any other word not followed by "(" stands for a field, to be
 * checked against the object's attributes (a field placeholder until then).
 */
public class FieldPlaceholderParserHelper
{
	public static final int Node_Type_FieldPlaceholder = 7;

	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
			"CASE", "WHEN", "THEN", "ELSE", "END", "AND", "OR", "NOT", "IS", "NULL", "LIKE", "IN", "BETWEEN"));

	static boolean isKeyword(String word)
	{
		return KEYWORDS.contains(word.toUpperCase());
	}
}
