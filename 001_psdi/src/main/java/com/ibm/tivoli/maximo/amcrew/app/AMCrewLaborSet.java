/*
 * Supplies the row class of the crew labor set, so that each row gets AMCrewLabor's add defaults
 * and validate flags.
 */
package com.ibm.tivoli.maximo.amcrew.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The labor assigned to crew positions.
 */
public class AMCrewLaborSet extends MboSet
{
	public AMCrewLaborSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * Each row comes from here, so AMCrewLabor.add can copy crew and organization from an owning
	 * AMCREW.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new AMCrewLabor(ms);
	}
}
