package com.ibm.tivoli.maximo.map.interfaces;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A record without a position of its own that the map shows at the position of another record
 * (for example a work order at its asset or location).
 */
public interface AutoLocatable extends MboRemote
{
	/**
	 * The record whose position this one is shown at.
	 */
	public MboRemote getAutoLocateObject() throws MXException, RemoteException;
}
