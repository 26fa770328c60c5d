package com.ibm.tivoli.maximo.rest;

import java.rmi.RemoteException;
import java.util.Set;

import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.MXSession;

/**
 * Handles the REST requests of one resource type. The class of a type is named by the property
 * mxe.rest.handler.TYPE; a class named by mxe.rest.handler.TYPE.NAME takes the requests of one
 * resource from it.
 */
public interface ResourceRequestHandler
{
	/**
	 * Must be set before handleRequest. The servlet passes the logged in session's own user.
	 */
	public void setMXSession(MXSession mxSession, UserInfo userInfo);

	public void setHandlerName(String handlerName);

	public void setBlockAccessList(Set<String> blockAccessList);

	/**
	 * The servlet marks the handler it creates for a path as the root.
	 */
	public boolean isRoot();

	public void setRoot(boolean rootHandler);

	/**
	 * Called once per handler instance by the servlet.
	 */
	public ResourceResponse handleRequest(ResourceRequest req) throws RemoteException, MXException;
}
