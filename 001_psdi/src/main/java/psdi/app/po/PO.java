package psdi.app.po;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.app.common.purchasing.PurchasingMbo;
import psdi.app.inventory.InvReserveSet;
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

	/**
	 * An internal PO approved reserves, in its storeroom (STORELOC, STORELOCSITEID), what is still
	 * to come of each item line for the line's storeroom and work order
	 * (InvReserveSet.addPOReservation); a PO cancelled lets its reservations go.
	 */
	protected void save() throws MXException, RemoteException
	{
		// Only an existing PO whose status changed is handled. A PO added in any status reserves
		// nothing here.
		if (!toBeAdded() && getMboValue("status").isModified())
		{
			// The earlier status is the value as loaded, so several status changes before one save
			// count as a single move.
			String was = getTranslator().toInternalString("POSTATUS", getMboValue("status").getInitialValue().asString(), this);
			String status = getInternalStatus();
			// A move to CAN from any earlier status deletes the PO's reservations by PO number.
			InvReserveSet reservations = (InvReserveSet) getMboSet("INVRESERVE");
			// Only the move from WAPPR to APPR reserves. Reaching APPR from any other status does
			// not.
			if (status.equals("APPR") && was.equals("WAPPR") && isInternal())
			{
				MboSetRemote lines = getMboSet("POLINE");
				// Lines with no item or no storeroom, and service lines, get no reservation.
				for (MboRemote line = lines.moveFirst(); line != null; line = lines.moveNext())
					if (!line.isNull("itemnum") && !line.isNull("storeloc") && !((POLineRemote) line).isServiceType())
						reservations.addPOReservation(line, getString("storeloc"), getString("storelocsiteid"), line.getString("gldebitacct"), line.getBoolean("issue"));
			}
			else if (status.equals("CAN"))
				reservations.deletePOReservations(getString("ponum"));
		}
		// Reservations are changed before the PO itself is saved.
		super.save();
	}

	/**
	 * The PO's receipt state from its lines: NONE while nothing is received, COMPLETE when every
	 * line's receipts are complete, else PARTIAL.
	 */
	public void determineReceiptStatus(POLineRemote poLine) throws MXException, RemoteException
	{
		MboSetRemote lines = poLine.getThisMboSet();
		int complete = 0;
		int received = 0;
		int count = 0;
		// Lines are read by index until getMbo returns null, so count ends as the number of lines.
		for (MboRemote line = lines.getMbo(0); line != null; line = lines.getMbo(++count))
		{
			if (line.getBoolean("receiptscomplete"))
				complete++;
			if (line.getDouble("receivedqty") != 0 || line.getDouble("receivedtotalcost") != 0)
				received++;
		}
		// Example with three lines: none received and none complete gives NONE, all three complete
		// gives COMPLETE, and one received gives PARTIAL. A line marked complete counts even when
		// nothing was received.
		String receipts = complete + received == 0 ? "NONE" : complete == count ? "COMPLETE" : "PARTIAL";
		setValue("receipts", getTranslator().toExternalDefaultValue("RECEIPTS", receipts, this), 11L);
	}

	/**
	 * Whether receipt tolerances of service lines are checked on LINECOST or LOADEDCOST: the
	 * organization's POLINECOSTTYPE setting, LINECOST when unset.
	 */
	public String useLineOrLoadedCost() throws MXException, RemoteException
	{
		String costType = getMboServer().getMaxVar().getString("POLINECOSTTYPE", getString("orgid"));
		// A null or empty setting gives LINECOST.
		return costType == null || costType.length() == 0 ? "LINECOST" : costType;
	}

	/**
	 * The chosen requisition lines (all of them when none is chosen) become lines of this new PO,
	 * which takes the vendor of the first when it has none.
	 */
	public void copyPRToNewPO(MboSetRemote prLines) throws MXException, RemoteException
	{
		// With no selection, the first row stands in. With no rows, first is null and no vendor is
		// set.
		MboRemote first = prLines.getSelection().isEmpty() ? prLines.getMbo(0) : prLines.getSelection().get(0);
		// A vendor already on the PO is kept.
		if (first != null && isNull("vendor"))
			setValue("vendor", first.getString("vendor"), 11L);
		copyPRToCurrentPO(prLines);
	}

	/**
	 * The chosen requisition lines (all of them when none is chosen) become lines of this PO,
	 * numbered after its last line; each requisition line records the PO line it went to, saved
	 * with the PO.
	 */
	public void copyPRToCurrentPO(MboSetRemote prLines) throws MXException, RemoteException
	{
		List<MboRemote> chosen = new ArrayList<MboRemote>(prLines.getSelection());
		// With no selection, rows are taken by index until getMbo returns null.
		if (chosen.isEmpty())
			for (int i = 0; prLines.getMbo(i) != null; i++)
				chosen.add(prLines.getMbo(i));
		// the requisition lines are saved with the PO
		prLines.setMXTransaction(getMXTransaction());
		MboSetRemote poLines = getMboSet("POLINE");
		// Numbering continues after the highest existing number. With lines up to 4, three copied
		// lines get 5, 6 and 7.
		int lineNum = (int) poLines.max("polinenum");
		for (MboRemote prLine : chosen)
		{
			MboRemote poLine = poLines.add();
			poLine.setValue("polinenum", ++lineNum, 11L);
			String[] copied = { "linetype", "itemnum", "itemsetid", "description", "orderunit", "storeloc", "gldebitacct", "prnum", "prlinenum" };
			poLine.copyValue(prLine, copied, copied, 11L);
			poLine.setValue("orderqty", prLine.getDouble("orderqty"), 11L);
			poLine.setValue("unitcost", prLine.getDouble("unitcost"), 11L);
			// a line cost brings the PO line's taxes, loaded cost and the PO's total along
			poLine.setValue("linecost", prLine.getDouble("linecost"), prLine.getDouble("linecost") == 0 ? 11L : 2L);
			// The requisition line points back at this PO and at the line number it was just
			// given.
			prLine.setValue("ponum", getString("ponum"), 11L);
			prLine.setValue("polinenum", lineNum, 11L);
		}
	}
}
