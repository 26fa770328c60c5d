package com.ibm.tivoli.maximo.rest;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Writes a resource in one format. The class that writes a format is named by the property
 * mxe.rest.serializer.TYPE.FORMAT (or mxe.rest.serializer.TYPE.NAME.FORMAT for one resource).
 */
public interface ResourceSerializer
{
	/**
	 * Returns the bytes with their MIME type. Write failures come back as MXException.
	 */
	public ResourceResponse serialize(Resource resource, ResourceRequest request) throws RemoteException, MXException;
}
