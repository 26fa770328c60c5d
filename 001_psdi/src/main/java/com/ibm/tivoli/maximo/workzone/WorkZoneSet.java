/*
 * A record set whose getMboInstance makes every record a WorkZone tied to the set passed in; all
 * other behaviour comes from MboSet.
 */
package com.ibm.tivoli.maximo.workzone;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Work zones.
 */
public class WorkZoneSet extends MboSet
{
	public WorkZoneSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new WorkZone(ms);
	}
}
