package com.ibm.tivoli.maximo.report.expr;

import java.util.Set;

/**
 * Writes a field of the expression as the column of the object's table (TABLE.ATTRIBUTE, or
 * ALIAS.ATTRIBUTE where the table has an alias in the query).
 */
public class ColumnNameTransformer implements ToStringVisitor.Transformer
{
	private String objectName;
	private Set<String> validAttributes;
	private String alias;

	public ColumnNameTransformer(String objectName, Set<String> validAttributes, String alias)
	{
		this.objectName = objectName;
		this.validAttributes = validAttributes;
		this.alias = alias;
	}

	public String transform(Node node)
	{
		// validAttributes must hold uppercase names, since the field is uppercased before the
		// lookup. A null result leaves the token as written.
		if (node.type != Node.Node_Type_Field || !validAttributes.contains(node.value.toUpperCase()))
			return null;
		// Example: field "wonum" on object "workorder" with no alias gives WORKORDER.WONUM; with
		// alias "wo" it gives WO.WONUM.
		return (alias != null ? alias : objectName).toUpperCase() + "." + node.value.toUpperCase();
	}
}
