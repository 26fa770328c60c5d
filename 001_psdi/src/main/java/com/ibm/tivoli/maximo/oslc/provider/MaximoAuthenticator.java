package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.MXSession;

/**
 * Logs in the user of a REST request (the class is named by mxe.api.authenticator;
 * MaximoAuthenticatorImpl when none is).
 */
public interface MaximoAuthenticator
{
	/**
	 * Called for each request; the session returned is that of the request's user.
	 */
	public MXSession authenticateRequest(OslcRequest request) throws MXException, RemoteException;
}
