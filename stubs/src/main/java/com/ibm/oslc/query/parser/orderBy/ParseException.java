/*
 * Stand-in for the OSLC query parser library (com.ibm.oslc.query.parser), which no registry
 * serves: a syntax error in the oslc.orderBy text.
 */
package com.ibm.oslc.query.parser.orderBy;

/** The oslc.orderBy text breaks its syntax. */
public class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParseException(String message)
	{
		super(message);
	}
}
