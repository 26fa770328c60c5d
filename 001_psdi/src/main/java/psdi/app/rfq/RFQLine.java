package psdi.app.rfq;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A line of a request for quotation.
 */
public class RFQLine extends Mbo
{
	/**
	 * The set passed in is the one that loads or adds this line.
	 */
	public RFQLine(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
