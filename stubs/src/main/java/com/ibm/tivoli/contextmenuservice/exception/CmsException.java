/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: a failure of the context
 * menu service.
 */
package com.ibm.tivoli.contextmenuservice.exception;

/** The context menu service failed. */
public class CmsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CmsException(String message)
	{
		super(message);
	}
}
