/*
 * A requisition line adds nothing to PurchasingLineMbo beyond its remote interface, PRLineRemote.
 */
package psdi.app.pr;

import java.rmi.RemoteException;

import psdi.app.common.purchasing.PurchasingLineMbo;
import psdi.mbo.MboSet;

/**
 * A purchase requisition line.
 */
public class PRLine extends PurchasingLineMbo implements PRLineRemote
{
	public PRLine(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
