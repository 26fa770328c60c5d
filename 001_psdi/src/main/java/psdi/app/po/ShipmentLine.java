package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A line of a shipment (SHIPMENTLINE): what it sends from the site and storeroom it leaves to those it goes to.
 */
public class ShipmentLine extends Mbo implements ShipmentLineRemote
{
	/**
	 * Adds nothing to Mbo; the set builds one for each row.
	 */
	public ShipmentLine(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
