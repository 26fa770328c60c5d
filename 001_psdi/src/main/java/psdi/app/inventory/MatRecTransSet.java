package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.common.receipt.ReceiptMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class MatRecTransSet extends ReceiptMboSet
{
	public MatRecTransSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MatRecTrans(ms);
	}
}
