package com.ibm.tivoli.maximo.report.expr;

/**
 * Collects the nodes of one type (a Node_Type_ constant).
 */
public class TypeCollector extends Collector
{
	private int type;

	public TypeCollector(int type)
	{
		this.type = type;
	}

	public TypeCollector(int type, Mode mode)
	{
		super(mode);
		this.type = type;
	}

	protected boolean matches(Node node)
	{
		// The type must match exactly. With Mode.First the walk stops at the first such node.
		return node.type == type;
	}
}
