/*
 * Governs status changes on an item's organization-level record, which is the StatefulMbo passed
 * in, and converts external status values to internal ones through the ITEMSTATUS domain.
 * validateChangeStatus first checks the move against fixed allowed-from lists, unless the owning
 * Item is rolling down. It then runs a per-status check that refuses the change while dependent
 * records are reported, and changeStatus writes the new status and date. canChangeStatus and
 * checkStatusChangeAuthorization check the user's signature option for the target status.
 * canChangeStatus also stores whether access checks were waived, in a field that later security
 * calls honour, and the application used for those checks is looked up once and cached.
 */
package psdi.app.item;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.security.ProfileRemote;
import psdi.util.BitFlag;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class ItemOrgStatusHandler extends StatusHandler
{
	/**
	 * The record whose status is managed; the dependency checks also cast it to ItemOrgInfoRemote.
	 */
	StatefulMbo parent=null;
	private String application = null;
	/**
	 * Cleared after the first getApplication call, so the owner-chain lookup runs at most once per
	 * handler.
	 */
	private boolean needApplication = true;
	/**
	 * Set by canChangeStatus from the NOACCESSCHECK flag; while it is true, every
	 * checkUserSecurity call returns at once.
	 */
	private boolean internalProcess = false;
	/**
	 * Each list names the current internal statuses from which its target status may be reached;
	 * possibleStatusChange tests membership with indexOf on the whole string.
	 */
	private static final String pendingList = "ACTIVE, PLANNING, PENDOBS";
	private static final String planningList = "ACTIVE, PENDING";
	private static final String activeList = "PLANNING, PENDING, PENDOBS";
	private static final String pendobsList = "ACTIVE, PLANNING, PENDING";
	private static final String obsoleteList = "PENDOBS";

	public ItemOrgStatusHandler(StatefulMbo sm)
	{
		super(sm);
		parent=sm;
	}

	/**
	 * Throws Invalidstatuschange when currentMaxStatus is not in the list for desiredMaxStatus.
	 * For example, PLANNING to ACTIVE passes because activeList contains PLANNING, while OBSOLETE
	 * to ACTIVE fails. A target outside the five statuses passes here and is refused later by
	 * validateChangeStatus.
	 */
	private void possibleStatusChange(String currentMaxStatus, String desiredMaxStatus) throws MXException, RemoteException
	{
		String params [] = {"Item/Organization"};
		if (desiredMaxStatus.equals("PENDING"))
				if (this.pendingList.indexOf(currentMaxStatus)==-1)
						throw new MXAccessException("item", "Invalidstatuschange", params);
		if (desiredMaxStatus.equals("PLANNING"))
				if (this.planningList.indexOf(currentMaxStatus)==-1)
						throw new MXAccessException("item", "Invalidstatuschange", params);
		if (desiredMaxStatus.equals("ACTIVE"))
				if (this.activeList.indexOf(currentMaxStatus)==-1)
						throw new MXAccessException("item", "Invalidstatuschange", params);
		if (desiredMaxStatus.equals("PENDOBS"))
				if (this.pendobsList.indexOf(currentMaxStatus)==-1)
						throw new MXAccessException("item", "Invalidstatuschange", params);
		// Reaching OBSOLETE from anything but PENDOBS is allowed only when the owner is an
		// ItemRemote that is itself obsolete; any other owner, including null, throws.
		if (desiredMaxStatus.equals("OBSOLETE"))
				if (this.obsoleteList.indexOf(currentMaxStatus)==-1)
				{
						MboRemote owner = parent.getOwner();
						if ((owner instanceof ItemRemote && !((ItemRemote)owner).isObsolete()) || !(owner instanceof ItemRemote))
							throw new MXAccessException("item", "Invalidstatuschange", params);
				}
	}

	public void checkStatusChangeAuthorization(String desiredStatus) throws psdi.util.MXException, java.rmi.RemoteException
	{
		// The check runs on the internal value at application level, so an unknown status has no
		// option name and is refused.
		desiredStatus = parent.getTranslator().toInternalString("ITEMSTATUS", desiredStatus);
		checkUserSecurity(desiredStatus);
	}
	
	public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier) throws psdi.util.MXException, java.rmi.RemoteException
	{
		// The transition lists apply only when there is an owner that is not rolling down a
		// status; the owner is cast to Item, so it must be one.
		String currentMaxStatus = parent.getTranslator().toInternalString("ITEMSTATUS", currentStatus);
		String desiredMaxStatus = parent.getTranslator().toInternalString("ITEMSTATUS", desiredStatus);
		if (parent.getOwner()!=null)
					if (!((Item)parent.getOwner()).isRollDown())
						possibleStatusChange(currentMaxStatus, desiredMaxStatus, currentStatus, desiredStatus);
		// This is evaluated after the transition check, so the transition rules still apply under
		// NOACCESSCHECK; the stored flag also cuts short later checkUserSecurity calls on this
		// handler.
		internalProcess = new BitFlag(accessModifier).isFlagSet(MboConstants.NOACCESSCHECK);
		// New records skip the signature-option check. The false argument sends the check through
		// sigOptionAccessAuthorized on the record instead of through the profile.
		if(!internalProcess && !parent.toBeAdded())
			checkUserSecurity(desiredMaxStatus, false);
	}

	/**
	 * getApplication - return the application for this record
	 */
	private String getApplication() throws RemoteException
	{
		if (this.needApplication)
		{
			// The record's own set app is tried first, then each owner up the chain until one has
			// a non-blank app. When none does, the result is whatever the last set examined
			// returned, which can be null or blank.
			application = parent.getThisMboSet().getApp();
			if (application==null || application.trim().equals(""))
				for (MboRemote owner = parent.getOwner(); owner!=null; owner=owner.getOwner())
				{
					application = owner.getThisMboSet().getApp();
					if (application==null || application.trim().equals(""))
						continue;
					else
						break;
				}
			needApplication = false;
		}
		return this.application;
	}

	void checkUserSecurity(String maxstatus) throws MXException, RemoteException
	{
		checkUserSecurity(maxstatus, true);
	}
	
	void checkUserSecurity(String maxstatus, boolean applevel)
				throws MXException, RemoteException
	{
		if (internalProcess)
			return;
		if(getApplication() == null)	// if we could not find an app
			return;		// assume its ok.
		// An unknown status gives a null option name, which the application-level branch treats as
		// not authorized.
		String optionName=getOptionName(maxstatus);
		if (applevel)
		{
			ProfileRemote p = parent.getMboServer().getProfile(parent.getUserInfo());
			// The profile check is scoped to the record's orgid.
			if (optionName==null || !(p.getAppOptionAuth(this.getApplication(),optionName,parent.getString("orgid"))))
				throw new MXAccessException("access" , "notauthorized");
		}
		else
			parent.sigOptionAccessAuthorized(optionName);
	}

	/**
	 * Maps an internal status to its signature option name and returns null for any other value.
	 */
	String getOptionName(String status)
	{
		String optionName=null;
		if (status.equals("ACTIVE"))
			optionName="ORG_ACTIVE";
		else if (status.equals("PLANNING"))
			optionName="ORG_PLANNING";
		else if (status.equals("PENDING"))
			optionName="ORG_PENDING";
		else if (status.equals("PENDOBS"))
			optionName="ORG_PENDONBS";
		else if (status.equals("OBSOLETE"))
			optionName="ORG_OBSOLETE";
		return optionName;
	}

	public void canPending() throws psdi.util.MXException, java.rmi.RemoteException
	{
		String params [] = {"Item/Organization"};
		// The checks run in this order and the first one reporting true decides the message; a
		// change to PENDING needs all six to report false.
		if (((ItemOrgInfoRemote)parent).checkWOExists())
			throw new MXApplicationException("item", "CannotChgStWOExist", params);
		if (((ItemOrgInfoRemote)parent).checkJPExists())
			throw new MXApplicationException("item", "CannotChgStJPExist", params);
		if (((ItemOrgInfoRemote)parent).checkMRExists())
			throw new MXApplicationException("item", "CannotChgStMRExist", params);
		if (((ItemOrgInfoRemote)parent).checkPRExists())
			throw new MXApplicationException("item", "CannotChgStPRExist", params);
		if (((ItemOrgInfoRemote)parent).checkPOExists())
			throw new MXApplicationException("item", "CannotChgStPOExist", params);
		if (((ItemOrgInfoRemote)parent).checkContractExists())
			throw new MXApplicationException("item", "CannotChgStContractExist", params);
	}

	public void canPlanning()
	{

	}

	public void canActive() throws psdi.util.MXException, java.rmi.RemoteException
	{
		String params [] = new String[1];
		// The message parameter here is the item number, not the fixed label the other checks use.
		params[0]=((ItemOrgInfoRemote)parent).getString("itemnum");
		// Only a kit item under an ITEM owner must have checkIASExists true before becoming
		// ACTIVE; other records pass unchecked.
		if (parent.getOwner()!=null && parent.getOwner().isBasedOn("ITEM") && ((Item)parent.getOwner()).isKit())
			if (((ItemOrgInfoRemote)parent).checkIASExists()==false)
				throw new MXApplicationException("item", "CannotChgStNoIAS", params);
	}

	public void canPendobs() throws psdi.util.MXException, java.rmi.RemoteException
	{
		// PENDOBS needs only the work-order check to report false.
		String params [] = {"Item/Organization"};
		if (((ItemOrgInfoRemote)parent).checkWOExists())
			throw new MXApplicationException("item", "CannotChgStWOExist", params);
	}

	public void canObsolete() throws psdi.util.MXException, java.rmi.RemoteException
	{
		
		String params [] = {"Item/Organization"};
		// OBSOLETE runs the PENDING checks plus inventory balances and CI, eight in all, and the
		// first failure wins.
		if (((ItemOrgInfoRemote)parent).checkWOExists())
			throw new MXApplicationException("item", "CannotChgStWOExist", params);
		if (((ItemOrgInfoRemote)parent).checkJPExists())
			throw new MXApplicationException("item", "CannotChgStJPExist", params);
		if (((ItemOrgInfoRemote)parent).checkMRExists())
			throw new MXApplicationException("item", "CannotChgStMRExist", params);
		if (((ItemOrgInfoRemote)parent).checkPRExists())
			throw new MXApplicationException("item", "CannotChgStPRExist", params);
		if (((ItemOrgInfoRemote)parent).checkPOExists())
			throw new MXApplicationException("item", "CannotChgStPOExist", params);
		if (((ItemOrgInfoRemote)parent).checkInvBalancesExists())
			throw new MXApplicationException("item", "CannotChgStInvBalExist", params);
		if (((ItemOrgInfoRemote)parent).checkContractExists())
			throw new MXApplicationException("item", "CannotChgStContractExist", params);
		if (((ItemOrgInfoRemote)parent).checkCIExists())
			throw new MXApplicationException("item", "CannotChgStCIExist", params);
	}

	public void validateChangeStatus(String currentStatus, String desiredStatus, Date asOfDate, String memo)
		throws psdi.util.MXException, java.rmi.RemoteException
	{
		String currentMaxStatus = parent.getTranslator().toInternalString("ITEMSTATUS", currentStatus);
		String desiredMaxStatus = parent.getTranslator().toInternalString("ITEMSTATUS", desiredStatus);
		if (parent.getOwner()!=null)
					if (!((Item)parent.getOwner()).isRollDown())
						possibleStatusChange(currentMaxStatus, desiredMaxStatus, currentStatus, desiredStatus);
		// Each known internal status has its own dependency check; anything else is refused with
		// invalidstatus, carrying the value as the caller gave it.
		if (desiredMaxStatus.equals("PENDING"))
			canPending();
		else if (desiredMaxStatus.equals("PLANNING"))
			canPlanning();
		else if (desiredMaxStatus.equals("ACTIVE"))
			canActive();
		else if (desiredMaxStatus.equals("PENDOBS"))
			canPendobs();
		else if (desiredMaxStatus.equals("OBSOLETE"))
			canObsolete();
		else
		{
			Object params[] = {desiredStatus};
			throw new MXAccessException("item", "invalidstatus", params);
		}
	}

	public void changeStatus(String currentStatus, String desiredStatus, Date asOfDate, String memo)
		throws psdi.util.MXException, java.rmi.RemoteException
	{
		// Both writes bypass field access checks, so read-only flags on status and statusdate do
		// not block the change; the date is written before the status.
		parent.setValue("statusdate", asOfDate, MboConstants.NOACCESSCHECK);
		parent.setValue("status", desiredStatus, MboConstants.NOACCESSCHECK);
	}

	/**
	 * Handles a same-status request before the transition lists. If the internal statuses match
	 * and the external values also match, it throws samestatus. Two different synonyms of one
	 * internal status, such as two external values both mapped to ACTIVE, are accepted without
	 * consulting the lists.
	 */
	private void possibleStatusChange(String currentMaxStatus, String desiredMaxStatus, String currentStatus, String desiredStatus) throws MXException, RemoteException
	{
		String params [] = {"Item/Organization"};
		if (desiredMaxStatus.equals(currentMaxStatus))
			if (currentStatus.equals(desiredStatus))
				throw new MXAccessException("item", "samestatus", params);
			else
				return;
		possibleStatusChange(currentMaxStatus, desiredMaxStatus);
	}
}
