package com.ibm.tivoli.maximo.expression;

/**
 * A named formula of an object (an OBJFORMULA row): its expression and the class that evaluates it
 * (null: Expression).
 */
public class ObjectFormulaInfo
{
	private String fname;
	private String expression;
	private String className;

	/**
	 * The arguments follow the select order: formulaname, expression, classname.
	 */
	public ObjectFormulaInfo(String fname, String expression, String className)
	{
		this.fname = fname;
		this.expression = expression;
		this.className = className;
	}

	public String getFname()
	{
		return fname;
	}

	public String getExpression()
	{
		return expression;
	}

	public String getClassName()
	{
		return className;
	}
}
