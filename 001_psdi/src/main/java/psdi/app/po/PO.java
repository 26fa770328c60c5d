package psdi.app.po;

import java.rmi.RemoteException;

import psdi.app.common.purchasing.PurchasingMbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A purchase order.
 */
public class PO extends PurchasingMbo implements PORemote
{
	public PO(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public String getInternalStatus() throws MXException, RemoteException
	{
		return getTranslator().toInternalString("POSTATUS", getString("status"), this);
	}

	public boolean isInternal() throws MXException, RemoteException
	{
		return getBoolean("internal");
	}

	public void determineReceiptStatus(POLineRemote poLine) throws MXException, RemoteException
	{
		MboSetRemote lines = poLine.getThisMboSet();
		int complete = 0;
		int count = 0;
		for (MboRemote line = lines.getMbo(0); line != null; line = lines.getMbo(++count))
		{
			if (line.getBoolean("receiptscomplete"))
				complete++;
		}
		String receipts = complete == 0 ? "NONE" : complete == count ? "COMPLETE" : "PARTIAL";
		setValue("receipts", getTranslator().toExternalDefaultValue("RECEIPTS", receipts, this), 11L);
	}

	/**
	 * Whether receipt tolerances of service lines are checked on LINECOST or LOADEDCOST: the
	 * organization's POLINECOSTTYPE setting, LINECOST when unset.
	 */
	public String useLineOrLoadedCost() throws MXException, RemoteException
	{
		String costType = getMboServer().getMaxVar().getString("POLINECOSTTYPE", getString("orgid"));
		return costType == null || costType.length() == 0 ? "LINECOST" : costType;
	}
}
