package com.ibm.tivoli.maximo.report.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the nodes of a parsed expression that it matches: all of them, or only the first.
 */
public abstract class Collector
{
	public enum Mode { All, First }

	private Mode mode;
	/**
	 * Nodes are kept in visiting order, parent before its children. getNodes returns this live
	 * list.
	 */
	private List nodes = new ArrayList();

	protected Collector()
	{
		this(Mode.All);
	}

	protected Collector(Mode mode)
	{
		this.mode = mode;
	}

	/**
	 * Whether the node is one to collect.
	 */
	protected abstract boolean matches(Node node);

	void visit(Node node)
	{
		if (matches(node))
			nodes.add(node);
	}

	boolean isDone()
	{
		// A First collector is done after one match and stops the walk. An All collector never
		// stops early.
		return mode == Mode.First && !nodes.isEmpty();
	}

	public List getNodes()
	{
		return nodes;
	}

	/**
	 * The first node collected, or null.
	 */
	public Node first()
	{
		return nodes.isEmpty() ? null : (Node) nodes.get(0);
	}
}
