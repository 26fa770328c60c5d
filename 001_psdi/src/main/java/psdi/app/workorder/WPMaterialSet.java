package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.app.inventory.InvReserveSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The planned materials of a work order (WPMATERIAL). Each line of an approved work order that
 * comes from a storeroom holds a reservation of the item there (INVRESERVE, found by the line's
 * request number), made when the line is saved or the work order approved; the lines changed
 * since they were read are kept so that the reservations are brought up to date without going
 * through every line.
 */
public class WPMaterialSet extends WPItemSet
{
	private Vector<MboRemote> modifiedWPM = null;

	public WPMaterialSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new WPMaterial(ms);
	}

	/**
	 * The lines changed since they were read, on an approved work order.
	 */
	public Vector<MboRemote> getModifiedWPMVector()
	{
		// Made on first use, so callers always get a vector to add to.
		if (modifiedWPM == null)
			modifiedWPM = new Vector<MboRemote>();
		return modifiedWPM;
	}

	/**
	 * The reservations of the work order the lines belong to; null without one.
	 */
	public MboSetRemote getInvReserveSet() throws MXException, RemoteException
	{
		return getInvReserveSet(null);
	}

	/**
	 * The reservations of the line's work order: the set's owner, else (a line read on its own)
	 * the work order of its WONUM and SITEID; null without one.
	 */
	public MboSetRemote getInvReserveSet(WPMaterial wpm) throws MXException, RemoteException
	{
		MboRemote owner = wpm == null ? getOwner() : wpm.getOwner();
		// A line read without its work order as owner finds it through WONUM and SITEID. An owner
		// that is not a work order gives no reservations.
		if (owner == null && wpm != null)
			owner = wpm.getMboSet("$WPMWORKORDER", "WORKORDER", "wonum = :wonum and siteid = :siteid").getMbo(0);
		if (owner == null || !owner.isBasedOn("WORKORDER"))
			return null;
		return owner.getMboSet("INVRESERVE");
	}

	/**
	 * The reservation of the line: the one of the work order with the line's request number.
	 */
	public MboRemote findReservation(WPMaterial wpm) throws MXException, RemoteException
	{
		MboSetRemote reservations = getInvReserveSet(wpm);
		// A line without a request number has no reservation.
		if (reservations == null || wpm.isNull("requestnum"))
			return null;
		return reservations.findByIntegrationKey(new String[] { "requestnum" }, new String[] { wpm.getString("requestnum") });
	}

	/**
	 * Brings the line's reservation in step with the line: made (on an approved work order),
	 * changed or deleted.
	 */
	public void updateInvReserve(WPMaterial wpm) throws MXException, RemoteException
	{
		InvReserveSet reservations = (InvReserveSet) getInvReserveSet(wpm);
		if (reservations == null)
			return;
		MboRemote reservation = findReservation(wpm);
		// A new reservation is made only on an approved work order, while an existing one is
		// brought up to date whatever the status.
		if (reservation == null && !((WORemote) reservations.getOwner()).isApproved())
			return;
		reservations.updateWpmReservation(reservation, wpm, false, wpm.getDate("requiredate"));
	}

	/**
	 * Reserves the item of each line that holds no reservation yet, as the work order is
	 * approved.
	 */
	public void createInvReserves(Date asOfDate, boolean createInit) throws MXException, RemoteException
	{
		InvReserveSet reservations = (InvReserveSet) getInvReserveSet();
		for (int i = 0; reservations != null && getMbo(i) != null; i++)
		{
			WPMaterial wpm = (WPMaterial) getMbo(i);
			// Lines marked for deletion and lines that already hold a reservation are skipped, so
			// calling this again adds no second reservation.
			if (!wpm.toBeDeleted() && findReservation(wpm) == null)
				reservations.addWorkOrderReservation(wpm, createInit, asOfDate, wpm.getDate("requiredate"));
		}
	}

	/**
	 * Deletes the reservations of the lines (the work order is closed, cancelled or completed).
	 */
	public void deleteInvReserves() throws MXException, RemoteException
	{
		// Lines marked for deletion are included too. Reservations already marked for deletion are
		// left as they are.
		for (int i = 0; getMbo(i) != null; i++)
		{
			MboRemote reservation = findReservation((WPMaterial) getMbo(i));
			if (reservation != null && !reservation.toBeDeleted())
				reservation.delete(NOACCESSCHECK);
		}
	}

	/**
	 * Takes the hazard off the work order's safety plan when no other line of the set uses it.
	 */
	public void checkToRemoveHazardInfo(String hazardID) throws MXException, RemoteException
	{
		for (int i = 0; getMbo(i) != null; i++)
		{
			WPMaterial line = (WPMaterial) getMbo(i);
			// A single remaining line with the hazard keeps it. Lines marked for deletion don't
			// count.
			if (!line.toBeDeleted() && hazardID.equals(line.getMaterialsHazardID()))
				return;
		}
		MboRemote owner = getOwner();
		if (owner == null)
			return;
		MboSetRemote hazards = owner.getMboSet("WOHAZARD");
		// Every WOHAZARD row with the hazard is deleted, not only the first.
		for (int i = 0; hazards.getMbo(i) != null; i++)
			if (hazards.getMbo(i).getString("hazardid").equals(hazardID))
				hazards.getMbo(i).delete(NOACCESSCHECK);
	}
}
