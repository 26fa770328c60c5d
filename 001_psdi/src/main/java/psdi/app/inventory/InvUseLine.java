package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.site.SiteServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A line of an inventory usage document: an issue, transfer or return of an item.
 */
public class InvUseLine extends Mbo implements InvUseLineRemote
{
	public InvUseLine(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new line takes its document's storeroom and use type, the item set of its organization,
	 * and the line number after the document's last.
	 */
	public void add() throws MXException, RemoteException
	{
		MboRemote use = getOwner();
		if (use instanceof InvUse)
		{
			// Only a line added under a usage document takes its storeroom and use type.
			setValue("fromstoreloc", use.getString("fromstoreloc"), 11L);
			setValue("usetype", use.getString("usetype"), 11L);
		}
		String itemSet = ((SiteServiceRemote) MXServer.getMXServer().lookup("SITE")).getItemSetIdForOrg(getUserInfo(), getString("orgid"));
		// When the organization yields no item set, the line keeps the item set it had.
		if (itemSet != null)
			setValue("itemsetid", itemSet, 11L);
		setValue("invuselinenum", (int) getThisMboSet().max("invuselinenum") + 1, 11L);
	}

	private String getUseType() throws MXException, RemoteException
	{
		return getTranslator().toInternalString("INVUSETYPE", getString("usetype"), this);
	}

	public boolean isTransfer() throws MXException, RemoteException
	{
		// The use type is compared as an internal value.
		return getUseType().equals("TRANSFER");
	}

	public boolean isReturn() throws MXException, RemoteException
	{
		return getUseType().equals("RETURN");
	}

	public boolean isInspectionRequired() throws MXException, RemoteException
	{
		return getBoolean("inspectionrequired");
	}

	/**
	 * The line's work order, or null.
	 */
	public MboRemote getWO() throws MXException, RemoteException
	{
		if (isNull("wonum"))
			return null;
		// This is the first work order of the relation, which may itself be null.
		return getMboSet("WORKORDER").getMbo(0);
	}
}
