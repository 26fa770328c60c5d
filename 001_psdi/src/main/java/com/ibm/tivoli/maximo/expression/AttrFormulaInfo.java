package com.ibm.tivoli.maximo.expression;

/**
 * The formula of an attribute (an ATTRFORMULA row): its expression, and whether it is computed in
 * the background (async) rather than when the attribute is read.
 */
public class AttrFormulaInfo
{
	/**
	 * Both fields are set only by the constructor.
	 */
	private String expression;
	private boolean async;

	public AttrFormulaInfo(String expression, boolean async)
	{
		this.expression = expression;
		this.async = async;
	}

	public String getExpression()
	{
		return expression;
	}

	public boolean isAsync()
	{
		return async;
	}
}
