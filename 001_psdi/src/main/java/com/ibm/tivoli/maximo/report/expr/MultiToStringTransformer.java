package com.ibm.tivoli.maximo.report.expr;

/**
 * Asks its transformers in turn; the first that writes a token otherwise wins.
 */
public class MultiToStringTransformer implements ToStringVisitor.Transformer
{
	private ToStringVisitor.Transformer[] transformers;

	public MultiToStringTransformer(ToStringVisitor.Transformer[] transformers)
	{
		this.transformers = transformers;
	}

	public String transform(Node node)
	{
		// The array's order is precedence. If none writes the node, null keeps the token as
		// parsed.
		for (ToStringVisitor.Transformer t : transformers)
		{
			String text = t.transform(node);
			if (text != null)
				return text;
		}
		return null;
	}
}
