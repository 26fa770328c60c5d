package com.ibm.tivoli.maximo.expression;

/**
 * A formula that cannot be evaluated: an unknown name, a bad expression, or a failing value.
 */
public class ExpressionException extends RuntimeException
{
	/**
	 * Unchecked, so formula code can throw it without declaring it.
	 */
	public ExpressionException(String message)
	{
		super(message);
	}
}
