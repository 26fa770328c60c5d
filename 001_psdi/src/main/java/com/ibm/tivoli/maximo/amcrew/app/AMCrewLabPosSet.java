/*
 * Supplies the row class of the labor position requirement set, so every row it builds is an
 * AMCrewLabPos.
 */
package com.ibm.tivoli.maximo.amcrew.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The labor position requirements of crews.
 */
public class AMCrewLabPosSet extends MboSet
{
	public AMCrewLabPosSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * getMboInstance is the factory the set calls for each row it creates.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new AMCrewLabPos(ms);
	}
}
