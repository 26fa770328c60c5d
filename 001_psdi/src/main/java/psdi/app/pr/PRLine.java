package psdi.app.pr;

import java.rmi.RemoteException;

import psdi.app.common.purchasing.PurchasingLineMbo;
import psdi.app.site.SiteServiceRemote;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A purchase requisition line.
 */
public class PRLine extends PurchasingLineMbo implements PRLineRemote
{
	public PRLine(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new line takes its organization's item set, which Copy PR Lines gives the PO line.
	 */
	public void add() throws MXException, RemoteException
	{
		String itemSet = ((SiteServiceRemote) MXServer.getMXServer().lookup("SITE")).getItemSetIdForOrg(getUserInfo(), getString("orgid"));
		if (itemSet != null)
			setValue("itemsetid", itemSet, 11L);
	}
}
