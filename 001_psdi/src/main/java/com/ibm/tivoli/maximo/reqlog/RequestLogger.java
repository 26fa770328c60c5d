package com.ibm.tivoli.maximo.reqlog;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.security.UserInfo;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Logs the requests of the REST API and of integration (logger maximo.reqlog, at INFO): who, what
 * kind, when, the resource and method, the sizes of the request and response and the status.
 */
public class RequestLogger
{
	private static final MXLogger logger = MXLoggerFactory.getLogger("maximo.reqlog");

	public void logRequest(UserInfo userInfo, String type, String name, Date date, String resource, String method, long requestSize, long responseSize, String correlationId, String error, int status, byte[] requestData) throws RemoteException
	{
		// Returns before the message string is built when INFO is off.
		if (!logger.isInfoEnabled())
			return;
		// Only sizes are written, never request data. A null user shows as "user=null". error,
		// name and correlation appear only when given.
		logger.info(type + " " + method + " " + resource + " user=" + (userInfo == null ? null : userInfo.getLoginID()) + " at=" + date
				+ " request=" + requestSize + " response=" + responseSize + " status=" + status + (error == null ? "" : " error=" + error)
				+ (name == null ? "" : " name=" + name) + (correlationId == null ? "" : " correlation=" + correlationId));
	}
}
