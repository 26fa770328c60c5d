/*
 * Makes each row of a shipment line set a ShipmentLine; the set adds nothing else to the MboSet it
 * extends.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The lines of shipments of a where clause.
 */
public class ShipmentLineSet extends MboSet
{
	public ShipmentLineSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new ShipmentLine(ms);
	}
}
