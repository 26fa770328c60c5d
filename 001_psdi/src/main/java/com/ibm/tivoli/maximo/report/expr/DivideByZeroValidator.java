/*
 * Collects each number node that follows a "/" sibling and equals zero, as in "a / 0" or "a /
 * 0.0". It is run through Node.find.
 */
package com.ibm.tivoli.maximo.report.expr;

/**
 * Collects the literal zeros that an expression divides by.
 */
public class DivideByZeroValidator extends Collector
{
	protected boolean matches(Node node)
	{
		if (node.type != Node.Node_Type_Number)
			return false;
		Node previous = previous(node);
		return previous != null && "/".equals(previous.value) && Double.parseDouble(node.value) == 0;
	}

	private static Node previous(Node node)
	{
		if (node.parent == null)
			return null;
		// Only siblings count, so in "a / (0)" the zero sits inside a group and is not collected.
		int i = node.parent.children.indexOf(node);
		return i > 0 ? (Node) node.parent.children.get(i - 1) : null;
	}
}
