package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.common.receipt.ReceiptMbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * A material receipt into a storeroom, from a vendor or by transfer from another storeroom.
 * Saving one adds its quantity to the receiving storeroom's balance (and takes it, over the
 * conversion between their issue units, from the sending storeroom's for a transfer).
 */
public class MatRecTrans extends ReceiptMbo implements MatRecTransRemote
{
	public MatRecTrans(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public boolean isTransfer() throws MXException, RemoteException
	{
		String issueType = getTranslator().toInternalString("ISSUETYP", getString("issuetype"), this);
		return issueType.equals("TRANSFER") || issueType.equals("SHIPTRANSFER");
	}

	protected void save() throws MXException, RemoteException
	{
		boolean newTrans = toBeAdded();
		super.save();
		if (!newTrans || isNull("tostoreloc") || isNull("itemnum"))
			return;
		InvBalancesSet.addToBalance(this, getString("tostoreloc"), getString("siteid"), getString("tobin"), getString("tolot"), getDouble("quantity"));
		if (isTransfer() && !isNull("fromstoreloc"))
			InvBalancesSet.addToBalance(this, getString("fromstoreloc"), getString("fromsiteid").length() == 0 ? getString("siteid") : getString("fromsiteid"), getString("frombin"), getString("fromlot"), -MXMath.divide(getDouble("quantity"), getDouble("conversion")));
	}
}
