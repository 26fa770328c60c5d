package com.ibm.tivoli.maximo.expression;

import java.math.BigDecimal;
import java.util.List;

/**
 * A function of formulas that the program adds (METERVALUE, ...): its name and number of
 * parameters. Values it computed for the same arguments are kept by the expression, so a function
 * runs once for each set of arguments; eval answers the kept value (hasCachedValue) or null.
 */
public abstract class Function
{
	private Expression expression;
	private String name;
	private int parameters;
	protected String funcKey;
	protected boolean hasCachedValue = false;

	public Function(Expression expression, String name, int parameters)
	{
		this.expression = expression;
		this.name = name;
		this.parameters = parameters;
	}

	public String getName()
	{
		return name;
	}

	public int getParameters()
	{
		return parameters;
	}

	public Expression getExpression()
	{
		return expression;
	}

	/**
	 * The value kept for these arguments, or null; a subclass computes it when there is none.
	 */
	public BigDecimal eval(List<BigDecimal> args)
	{
		// The key is the name plus the list's text, e.g. "METERVALUE[1, 2]", so calls with equal
		// arguments share one kept value.
		funcKey = name + args;
		Double cached = expression.getFunctionCache().get(funcKey);
		// A subclass reads hasCachedValue after this call; when false it computes the value and
		// stores it with cacheFuncValue(funcKey, ...). Both fields are overwritten by every eval.
		hasCachedValue = cached != null;
		// The kept value is a Double, so the rebuilt BigDecimal carries only double precision,
		// rounded to the expression's MathContext.
		return cached == null ? null : new BigDecimal(cached, expression.getMathContext());
	}

	protected void cacheFuncValue(String key, Double value)
	{
		expression.getFunctionCache().put(key, value);
	}

	/**
	 * Keeps the failure of the function for the formula's caller.
	 */
	protected void setFuncError(Exception e)
	{
		expression.getVariables().setErrorData(name, e);
	}
}
