package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A shipment between sites: the one of an inventory usage sent to another site (SHIPMENT).
 */
public class Shipment extends Mbo implements ShipmentRemote
{
	/**
	 * Adds nothing to Mbo; the set builds one for each row.
	 */
	public Shipment(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
