package com.ibm.tivoli.maximo.rest;

/**
 * Names shared by the REST request, its handlers and its helpers.
 */
public interface RestConstants
{
	/** The HTTP session attribute that holds the REST session. */
	public static final String REST_SESSION = "restsession";
}
