/*
 * Set of OSLC interaction records; getMboInstance makes each record it builds an OslcInteraction,
 * so its members carry setPresentataion.
 */
package com.ibm.tivoli.maximo.oslc.consumer.app.interaction;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The OSLC interactions.
 */
public class OslcInteractionSet extends MboSet
{
	public OslcInteractionSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new OslcInteraction(ms);
	}
}
