package com.ibm.tivoli.maximo.report.expr;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects the comparison and logical operators of an expression, whose result is true or false
 * rather than a number.
 */
public class BooleanCollector extends Collector
{
	private static final Set<String> BOOLEAN_OPERATORS = new HashSet<String>(Arrays.asList(
			"=", "!=", "<>", "<", ">", "<=", ">=", "AND", "OR", "NOT", "LIKE", "IN", "IS", "BETWEEN"));

	protected boolean matches(Node node)
	{
		// Only operator and keyword tokens count, compared uppercased, so "and" and "Like" match
		// too. Fields, numbers and functions never do.
		return (node.type == Node.Node_Type_Operator || node.type == Node.Node_Type_Keyword)
				&& BOOLEAN_OPERATORS.contains(node.value.toUpperCase());
	}
}
