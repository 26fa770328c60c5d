package psdi.app.pm.virtual;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import psdi.app.common.virtual.ChangeStatusSet;
import psdi.app.pm.PMRemote;
import psdi.app.pm.PMSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Implements the mbo set of Change Status MBO for PM object.
 */

public class PMChangeStatusSet extends ChangeStatusSet implements NonPersistentMboSetRemote
{
	public PMChangeStatusSet(MboServerInterface ms) throws MXException,
			java.rmi.RemoteException
	{
		super(ms);
	}

	/**
	 * Gets the mbo instance. Implementation should give an instance of PMChangeStatus
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException,
			java.rmi.RemoteException
	{
		return new PMChangeStatus(ms);
	}

	/**
	 * Gets the copy of PM MBO set with fetched Preventive maintenance
	 */
	protected MboSetRemote getMboIntoSet(MboRemote mbo) throws MXException,
			java.rmi.RemoteException
	{
		MboSetRemote changePMSet = getMboServer().getMboSet("PM", getUserInfo());

		// Get preventive maintenance from the mbo as a parameter
		SqlFormat sqf = new SqlFormat(mbo, "pmnum = :pmnum and siteid=:siteid");

		changePMSet.setWhere(sqf.format());
		return changePMSet;
	}

	/**
	 * Changes the status of the preventive maintenance
	 */
	protected void changeMboStatus(MboRemote pm, MboRemote param)
			throws MXException, java.rmi.RemoteException
	{
		((PMRemote) pm).changeStatus(param.getString("status"), param
				.getBoolean("rolltoallchildren"));
	}

	/**
	 * Status change for one mbo, done on a fresh copy fetched by pmnum and siteid so each change
	 * is saved on its own; a failure is rethrown only for a single button push or a child mbo,
	 * else kept as a warning.
	 */
	private void doChangeMboStatus(MboRemote mbo, Mbo param) throws MXException, java.rmi.RemoteException
	{
		MboSetRemote changeSet = getMboIntoSet(mbo);
		changeSet.setApp(mbo.getThisMboSet().getApp());
		MboRemote changeMbo = changeSet.getMbo(0);
				
		// set listselected property so that events can pickup the flag
		((PMRemote)changeMbo).setListSelected(((PMRemote)mbo).isListSelected());
		
		boolean duringSave = false;
		try
		{
			mbo.sigOptionAccessAuthorized(changeStatusButtonSigOption); // test access
			
			// A non-null owner means the esig was already taken higher up, so the transaction id
			// comes from the top owner's set.
			MboRemote owner = mbo.getOwner(); // if this is not null then already got the esig
			String id = null;
			
			if (owner == null)
				id = mbo.getThisMboSet().getESigTransactionId(); // record current id
			else
			{ // walk up the ownership path to get the top owner
				MboRemote child = null;
				while (owner != null)
				{
					child = owner;
					owner = owner.getOwner();
				}
				
				// child is never null here, since the else branch runs only when owner started
				// non-null.
				id = child != null ? child.getThisMboSet().getESigTransactionId() : null;
			}
				
			PMSet pmSet = null;
			if (mbo != null && mbo.isBasedOn("PM"))
			{
				pmSet = (PMSet) mbo.getThisMboSet();
			}
			if (pmSet != null)
			{
				// Flags the PM set as signed before the change and resets its counter after, so
				// the per-record change does not ask for the signature again.
				pmSet.setEsigSinged(true);
			}
			changeMboStatus(changeMbo, param);
			if (pmSet != null)
			{
				pmSet.resetEsigCounter();
			}
			// indicate that we have already taken care of the esig
			changeSet.setLastESigTransId(id);
			// The transaction id is set before save so the save reuses the recorded esig instead
			// of prompting.
			changeSet.save();
		}
		catch (MXException mxe)
		{
			Vector selection = mbo.getThisMboSet().getSelection();
			boolean hasSelection = selection == null || selection.isEmpty() ? false : true;
			MboRemote owner = mbo.getOwner();
			
			// With no list selection, or with an owner, this came from one push, so the caller
			// sees the error.
			if (owner != null || !hasSelection )
			{ // rethrow since from a single button push
				throw mxe;
			}
			mbo.getThisMboSet().addWarning(mxe);
		}
	}

	protected void changeStatusOnEnumeration(Enumeration enumit, Mbo param)
			throws MXException, java.rmi.RemoteException
	{
		MboRemote mbo = null;
		while (enumit.hasMoreElements())
		{
			mbo = (MboRemote)enumit.nextElement();
			doChangeMboStatus(mbo, param);
		}
		// Clears the esig id only once, after the last mbo, so every mbo in the loop shares one
		// signature.
		if (mbo != null) // reset esig for last cycle
			mbo.getThisMboSet().setLastESigTransId(null);
	}

	protected void changeStatusOnSet(MboSetRemote csSet, Mbo param) throws MXException, java.rmi.RemoteException
	{
		MboRemote mbo = csSet.getMbo(0);
		MboRemote lastMbo = null;
		while (mbo != null)
		{
			doChangeMboStatus(mbo, param); // make copy for each change, with exception handling
			lastMbo = mbo;
			// Always works on index 0 and removes it, so the loop ends when the set is empty.
			csSet.remove(0); // removes the processed mbo
			mbo = csSet.getMbo(0);
		}
		if (lastMbo != null) // reset esig for last cycle
		  lastMbo.getThisMboSet().setLastESigTransId(null);
	}

	/**
	 * Does default processing and resets the esigCounter
	 */
	public MboRemote setup() throws MXException, RemoteException
	{
		MboRemote param = super.setup();
		MboRemote pm = param.getOwner();
		// The param's owner may be missing or not a PM; only a PM set has an esig counter to
		// reset.
		if (pm != null && pm.isBasedOn("PM"))
		{
			PMSet pmSet = (PMSet) pm.getThisMboSet();
			pmSet.resetEsigCounter();
		}
		return param;
	}
}
