package com.ibm.tivoli.maximo.report.expr;

/**
 * Collects the divisions of an expression whose denominator is not a literal number, so may be
 * zero on some record of the object.
 */
public class SafeDivideValidator extends Collector
{
	private String objectName;

	public SafeDivideValidator(String objectName)
	{
		this.objectName = objectName;
	}

	protected boolean matches(Node node)
	{
		if (node.type != Node.Node_Type_Operator || !"/".equals(node.value))
			return false;
		Node denominator = getDenominatorNode(node);
		// Literal numbers are left to DivideByZeroValidator. A field, group or function
		// denominator matches. A "/" that is last in its group has no denominator and does not
		// match.
		return denominator != null && denominator.type != Node.Node_Type_Number;
	}

	/**
	 * What the division divides by: the node after the operator (a field of the object, a group,
	 * a function).
	 */
	public Node getDenominatorNode(Node divideNode)
	{
		Node denominator = divideNode.next();
		// A bare field is qualified: "cost" on object WORKORDER gives WORKORDER.cost. This is a
		// new node with no parent; the tree is not changed. A name that already has "." is kept.
		if (denominator != null && denominator.type == Node.Node_Type_Field && denominator.value.indexOf('.') < 0)
			return new Node(denominator.type, objectName + "." + denominator.value, denominator.start);
		return denominator;
	}
}
