package psdi.app.inventory;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.common.receipt.ReceiptMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class MatRecTransSet extends ReceiptMboSet implements MatRecTransSetRemote
{
	public MatRecTransSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MatRecTrans(ms);
	}

	/**
	 * Only records to be saved are touched. Stored receipts and those of any other status keep
	 * theirs, and every receipt changed takes the same date.
	 */
	public void approveReceipts(Date statusDate) throws MXException, RemoteException
	{
		for (int i = 0; getMbo(i) != null; i++)
		{
			MboRemote receipt = getMbo(i);
			// those the message at hand adds or changes; one being added takes its status when validated, as
			// waiting for inspection: it is approved too
			if (receipt.toBeSaved() && (receipt.isNull("status") || getTranslator().toInternalString("RECEIPTSTATUS", receipt.getString("status"), receipt).equals("WINSP")))
			{
				receipt.setValue("status", getTranslator().toExternalDefaultValue("RECEIPTSTATUS", "COMP", receipt), 11L);
				receipt.setValue("statusdate", statusDate, 11L);
			}
		}
	}
}
