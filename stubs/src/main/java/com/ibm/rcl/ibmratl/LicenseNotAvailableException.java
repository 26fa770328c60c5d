/*
 * Stand-in for the licence server's client (com.ibm.rcl.ibmratl), which no registry serves: the
 * refusal of a checkout.
 */
package com.ibm.rcl.ibmratl;

/**
 * Thrown when the licence server refuses a checkout. The refusal is the server's answer, not a
 * fault of the caller, so it carries no stack trace.
 */
public class LicenseNotAvailableException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicenseNotAvailableException(String message)
	{
		super(message, null, false, false);
	}
}
