/*
 * Stand-in for the OSLC query parser library (com.ibm.oslc.query.parser), which no registry
 * serves: a lexical error (a character or string that forms no token) in the oslc.select text.
 */
package com.ibm.oslc.query.parser.select;

/** The oslc.select text holds something that is no token. */
public class TokenMgrError extends Error
{
	private static final long serialVersionUID = 1L;

	public TokenMgrError(String message)
	{
		super(message);
	}
}
