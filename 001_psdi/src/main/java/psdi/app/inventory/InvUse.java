package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * An inventory usage document: material issued or transferred from its storeroom
 * (FROMSTORELOC), line by line.
 */
public class InvUse extends Mbo implements InvUseRemote
{
	public InvUse(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * True while the document is still being entered (INVUSESTATUS ENTERED).
	 */
	public boolean isEntered() throws MXException, RemoteException
	{
		return getTranslator().toInternalString("INVUSESTATUS", getString("status"), this).equals("ENTERED");
	}

	private String getUseType() throws MXException, RemoteException
	{
		return getTranslator().toInternalString("INVUSETYPE", getString("usetype"), this);
	}

	public boolean isIssue() throws MXException, RemoteException
	{
		return "ISSUE".equals(getUseType());
	}

	public boolean isTransfer() throws MXException, RemoteException
	{
		return "TRANSFER".equals(getUseType());
	}

	/**
	 * The reservations chosen in the set become lines of the document.
	 */
	public void copyInvReserveSetForInvUse(MboSetRemote invReserveSet) throws MXException, RemoteException
	{
		for (MboRemote reservation : invReserveSet.getSelection())
			addInvUseLine(reservation);
	}

	/**
	 * A line for the source record's item and open quantity (a reservation's reserved quantity),
	 * for its work order or request.
	 */
	public MboRemote addInvUseLine(MboRemote source) throws MXException, RemoteException
	{
		MboRemote line = getMboSet("INVUSELINE").add(2L);
		String[] copied = { "itemnum", "itemsetid", "wonum", "requestnum", "assetnum", "tostoreloc", "conditioncode" };
		line.copyValue(source, copied, copied, 11L);
		line.setValue("usetype", getString("usetype"), 11L);
		line.setValue("fromstoreloc", getString("fromstoreloc"), 11L);
		line.setValue("siteid", getString("siteid"), 11L);
		line.setValue("quantity", source.getDouble("reservedqty"), 11L);
		return line;
	}
}
