package com.ibm.tivoli.maximo.oslc.provider;

/**
 * An error of the REST API: its message group and key, and the HTTP status it answers with.
 */
public class OslcErrorInfo
{
	/**
	 * Immutable; one row of OSLCERROR, kept under "group#key".
	 */
	private final String errorGrp;
	private final String errorKey;
	private final int httpErrorCode;

	public OslcErrorInfo(String errorGrp, String errorKey, int httpErrorCode)
	{
		this.errorGrp = errorGrp;
		this.errorKey = errorKey;
		this.httpErrorCode = httpErrorCode;
	}

	public String getErrorGrp()
	{
		return errorGrp;
	}

	public String getErrorKey()
	{
		return errorKey;
	}

	public int getHttpErrorCode()
	{
		return httpErrorCode;
	}
}
