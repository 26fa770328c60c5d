package psdi.app.mr;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.common.TransactionGLMerger;
import psdi.app.inventory.InvReserveSet;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXException;

/**
 * A material request: lines of items, materials or services wanted for a work order, asset or
 * location, taken from a storeroom or ordered directly.
 */
public class MR extends StatefulMbo implements MRRemote
{
	public MR(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The status rules of a request: approving it reserves its stocked lines, cancelling or closing
	 * it lets their reservations go.
	 */
	protected StatusHandler getStatusHandler()
	{
		return new StatusHandler(this)
		{
			public void changeStatus(String currentStatus, String desiredStatus, Date date, String memo)
				throws MXException, RemoteException
			{
				// Taken before the change, so lines are reserved only on the move into APPR, not
				// when an approved request stays approved.
				boolean wasApproved = isAPPR();
				super.changeStatus(currentStatus, desiredStatus, date, memo);
				if (!wasApproved && isAPPR())
					reserveLines(date);
				else if (getInternalStatus().equals("CAN"))
					((InvReserveSet) getMboSet("INVRESERVE")).deleteMRReservationsWhenCancel(getString("mrnum"));
				else if (getInternalStatus().equals("CLOSE"))
					((InvReserveSet) getMboSet("INVRESERVE")).deleteMRReservations(getString("mrnum"));
			}
		};
	}

	/**
	 * Reserves each line whose item its storeroom stocks (not a direct request) in that storeroom
	 * (InvReserveSet.addMRReservation), requested by the user's person.
	 */
	void reserveLines(Date date) throws MXException, RemoteException
	{
		InvReserveSet reservations = (InvReserveSet) getMboSet("INVRESERVE");
		MboSetRemote lines = getMboSet("MRLINE");
		// A line is skipped when it is a direct request, has no storeroom, or its item has no
		// INVENTORY record there.
		for (MboRemote line = lines.moveFirst(); line != null; line = lines.moveNext())
			if (!line.getBoolean("directreq") && !line.isNull("storeloc") && !line.getMboSet("INVENTORY").isEmpty())
				reservations.addMRReservation(line, getUserInfo().getPersonId(), date);
	}

	/**
	 * A request deleted takes its lines with it.
	 */
	public void delete(long accessModifier) throws MXException, RemoteException
	{
		// The request is deleted first, then every line with the same access modifier, so no line
		// outlives its request.
		super.delete(accessModifier);
		getMboSet("MRLINE").deleteAll(accessModifier);
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException
	{
		return getMboSet("MRSTATUS");
	}

	public String getStatusListName()
	{
		return "MRSTATUS";
	}

	public boolean isDraft() throws MXException, RemoteException
	{
		return getInternalStatus().equals("DRAFT");
	}

	public boolean isWAPPR() throws MXException, RemoteException
	{
		return getInternalStatus().equals("WAPPR");
	}

	public boolean isAPPR() throws MXException, RemoteException
	{
		return getInternalStatus().equals("APPR");
	}

	/**
	 * The storeroom that the request's lines are taken from by default.
	 */
	public String getDefaultStoreLoc() throws MXException, RemoteException
	{
		return getString("storeloc");
	}

	public String getDefaultStoreLocSite() throws MXException, RemoteException
	{
		return getString("storelocsiteid");
	}

	/**
	 * Sets the attribute of every line to the request's value.
	 */
	public void copyToMRLines(String attributeName, long accessModifier) throws MXException, RemoteException
	{
		MboSetRemote lines = getMboSet("MRLINE");
		for (MboRemote line = lines.moveFirst(); line != null; line = lines.moveNext())
		{
			// Every line gets the request's value as a string. Its GL account is merged again
			// because work order, asset or location may have changed.
			line.setValue(attributeName, getString(attributeName), accessModifier);
			((MRLine) line).updateGlAccount();
		}
	}

	/**
	 * The GL debit account of the request, from its work order, asset and location.
	 */
	public void updateGlAccount() throws MXException, RemoteException
	{
		// Recomputed from work order, asset and location. The merged account overwrites any
		// earlier one.
		TransactionGLMerger glm = new TransactionGLMerger(this);
		glm.setWonum(getString("wonum"));
		glm.setAssetnum(getString("assetnum"));
		glm.setLocation(getString("location"));
		setValue("gldebitacct", glm.getMergedDebitGLAccount(), 11L);
	}
}
