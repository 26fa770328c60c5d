package com.ibm.tivoli.maximo.report.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parsed report expression: a token (number, string, word, operator, comma) or a
 * parenthesized group, with the tokens it holds as children. The root holds the whole expression.
 * start is the token's position in the expression text.
 */
public class Node
{
	public static final int Node_Type_Root = 0;
	public static final int Node_Type_Number = 1;
	public static final int Node_Type_String = 2;
	public static final int Node_Type_Keyword = 3;
	public static final int Node_Type_Operator = 4;
	public static final int Node_Type_Group = 5;
	public static final int Node_Type_Comma = 6;
	/**
	 * 7 is FieldPlaceholderParserHelper's placeholder type.
	 */
	public static final int Node_Type_Function = 8;
	public static final int Node_Type_Field = 9;
	public static final int Node_Type_Macro = 10;

	public int type;
	public String value;
	public int start;
	public Node parent;
	/**
	 * The children are always Nodes, in parse order.
	 */
	public List children = new ArrayList();

	public Node(int type, String value, int start)
	{
		this.type = type;
		this.value = value;
		this.start = start;
	}

	/**
	 * Moves the nodes under this one, after its own children.
	 */
	public void addChildren(List nodes)
	{
		// Iterating over a copy lets a node be given its own children list without a
		// ConcurrentModificationException. Only the parent link is set; the node is not taken off
		// any earlier parent's list.
		for (Object o : new ArrayList(nodes))
		{
			Node child = (Node) o;
			child.parent = this;
			children.add(child);
		}
	}

	/**
	 * The node after this one under the same parent, or null.
	 */
	public Node next()
	{
		if (parent == null)
			return null;
		// Node does not override equals, so this finds the node itself, not an equal-looking
		// sibling.
		int i = parent.children.indexOf(this);
		return i + 1 < parent.children.size() ? (Node) parent.children.get(i + 1) : null;
	}

	/**
	 * Shows this node and those under it, in order, to the collector, until it has what it needs.
	 */
	public void accept(Collector collector)
	{
		// The check comes before every visit, so a First collector cuts off the rest of the walk,
		// siblings included.
		if (collector.isDone())
			return;
		collector.visit(this);
		for (Object child : children)
			((Node) child).accept(collector);
	}

	/**
	 * The collector, after it has seen this node and those under it.
	 */
	public Collector find(Collector collector)
	{
		accept(collector);
		return collector;
	}

	public String toFormattedString()
	{
		// With no transformer every token is written as parsed, placeholders with their
		// ampersands.
		return new ToStringVisitor(null).toString(this);
	}

	public String toFormattedString(ToStringVisitor.Transformer transformer)
	{
		return new ToStringVisitor(transformer).toString(this);
	}
}
