/*
 * Makes each row of a shipment set a Shipment; beyond that factory, the set adds nothing to
 * MboSet.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The shipments of a where clause.
 */
public class ShipmentSet extends MboSet
{
	public ShipmentSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Shipment(ms);
	}
}
