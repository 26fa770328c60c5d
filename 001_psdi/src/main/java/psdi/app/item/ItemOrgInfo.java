/*
 * Keeps an item's status per organization and reports whether records still use the item.
 * changeStatus runs the value check, then the handler's validation, then the StatefulMbo change.
 * Each check method asks whether a related set has any row, and most of them limit that set to
 * this organization.
 */
package psdi.app.item;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXException;

/**
 * An item's record in one organization, with its own status (ITEMSTATUS). A status change is
 * first checked to be an ITEMSTATUS value, then validated by the handler: the move must be
 * allowed and no record may still use the item in a way the new status forbids.
 */
public class ItemOrgInfo extends StatefulMbo implements ItemOrgInfoRemote
{
	private ItemOrgStatusHandler statusHandler = null;

	public ItemOrgInfo(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Built on first use and kept, so every later call gets the same handler.
	 */
	protected StatusHandler getStatusHandler()
	{
		if (statusHandler == null)
			statusHandler = new ItemOrgStatusHandler(this);
		return statusHandler;
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException
	{
		return getMboSet("ITEMSTATUS");
	}

	public String getStatusListName()
	{
		return "ITEMSTATUS";
	}

	/**
	 * No status is set unless both checks pass, because either one throws before
	 * super.changeStatus runs.
	 */
	public void changeStatus(String status, Date date, String memo, long accessModifier) throws MXException, RemoteException
	{
		checkStatusValue(status);
		((ItemOrgStatusHandler) getStatusHandler()).validateChangeStatus(getString("status"), status, date, memo);
		super.changeStatus(status, date, memo, accessModifier);
	}

	/**
	 * Each object gets its own named set; for example, POLINE gives $itemusePOLINE. Any row for
	 * this item in this organization counts.
	 */
	private boolean isUsedBy(String objectName) throws MXException, RemoteException
	{
		return !getMboSet("$itemuse" + objectName, objectName, "itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid").isEmpty();
	}

	public boolean checkWOExists() throws MXException, RemoteException
	{
		return isUsedBy("WPMATERIAL");
	}

	public boolean checkJPExists() throws MXException, RemoteException
	{
		return isUsedBy("JOBITEM");
	}

	public boolean checkMRExists() throws MXException, RemoteException
	{
		return isUsedBy("MRLINE");
	}

	public boolean checkPRExists() throws MXException, RemoteException
	{
		return isUsedBy("PRLINE");
	}

	public boolean checkPOExists() throws MXException, RemoteException
	{
		return isUsedBy("POLINE");
	}

	public boolean checkContractExists() throws MXException, RemoteException
	{
		return isUsedBy("CONTRACTLINE");
	}

	public boolean checkInvBalancesExists() throws MXException, RemoteException
	{
		// Matched by site, so any balance at a site of this organization counts.
		return !getMboSet("$itemuseINVBALANCES", "INVBALANCES", "itemnum = :itemnum and itemsetid = :itemsetid and siteid in (select siteid from site where orgid = :orgid)").isEmpty();
	}

	public boolean checkCIExists() throws MXException, RemoteException
	{
		// Not limited to the organization, so a configuration item anywhere counts.
		return !getMboSet("$itemuseCI", "CI", "itemnum = :itemnum and itemsetid = :itemsetid").isEmpty();
	}

	public boolean checkIASExists() throws MXException, RemoteException
	{
		// Matches this item as a structure parent, in any organization.
		return !getMboSet("$itemuseIAS", "ITEMSTRUCT", "parent = :itemnum and itemsetid = :itemsetid").isEmpty();
	}
}
