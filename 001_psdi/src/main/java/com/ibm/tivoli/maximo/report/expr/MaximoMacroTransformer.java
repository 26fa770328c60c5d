package com.ibm.tivoli.maximo.report.expr;

/**
 * Writes a macro of the expression language (such as DATE) as the SQL that stands for it.
 */
public class MaximoMacroTransformer implements ToStringVisitor.Transformer
{
	private String macro;
	private String sql;

	public MaximoMacroTransformer(String macro, String sql)
	{
		this.macro = macro;
		this.sql = sql;
	}

	public String transform(Node node)
	{
		// Only macro nodes with this name, ignoring case, are rewritten. Anything else gets null,
		// so the token falls to the next transformer or keeps its own text.
		return node.type == Node.Node_Type_Macro && macro.equalsIgnoreCase(node.value) ? sql : null;
	}
}
