package com.ibm.tivoli.maximo.report.expr;

/**
 * Writes a parsed expression back as text, one space between tokens (none before a comma or
 * between a function and its parentheses); a transformer may write a token otherwise.
 */
public class ToStringVisitor
{
	/**
	 * Writes a token otherwise: its text, or null to keep the token as it is.
	 */
	public interface Transformer
	{
		public String transform(Node node);
	}

	private Transformer transformer;

	public ToStringVisitor(Transformer transformer)
	{
		this.transformer = transformer;
	}

	public String toString(Node node)
	{
		StringBuilder sb = new StringBuilder();
		write(node, sb);
		return sb.toString();
	}

	private void write(Node node, StringBuilder sb)
	{
		if (node.type == Node.Node_Type_Root || node.type == Node.Node_Type_Group)
		{
			if (node.type == Node.Node_Type_Group)
				sb.append('(');
			Node previous = null;
			for (Object o : node.children)
			{
				Node child = (Node) o;
				// One space between siblings, but none before a comma and none between a function
				// and its group. So "SUM ( a , b )" is written "SUM(a, b)".
				if (previous != null && child.type != Node.Node_Type_Comma
						&& !(previous.type == Node.Node_Type_Function && child.type == Node.Node_Type_Group))
					sb.append(' ');
				write(child, sb);
				previous = child;
			}
			if (node.type == Node.Node_Type_Group)
				sb.append(')');
			return;
		}
		// The transformer is asked only about leaf tokens; root and groups are always written
		// here.
		String text = transformer == null ? null : transformer.transform(node);
		// Placeholders and macros no transformer wrote get their ampersands back: value DATE is
		// written "&DATE&".
		if (text == null && (node.type == FieldPlaceholderParserHelper.Node_Type_FieldPlaceholder || node.type == Node.Node_Type_Macro))
			text = "&" + node.value + "&";
		sb.append(text != null ? text : node.value);
	}
}
