/*
 * Hands out one RequestLogger, created when the class loads and shared by every caller.
 */
package com.ibm.tivoli.maximo.reqlog;

/**
 * The request logger.
 */
public class RequestLoggerFactory
{
	private static final RequestLogger logger = new RequestLogger();

	public static RequestLogger getRequestLogger()
	{
		return logger;
	}
}
