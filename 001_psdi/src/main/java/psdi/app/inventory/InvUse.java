package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.inventory.virtual.SplitUseLineSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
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
	 * The reservations chosen in the set become lines of the document, their reserved quantity pending.
	 */
	public void copyInvReserveSetForInvUse(MboSetRemote invReserveSet) throws MXException, RemoteException
	{
		// Only the selected reservations become lines. Each one's pending quantity is set to its
		// reserved quantity after its line is added.
		for (MboRemote reservation : invReserveSet.getSelection())
		{
			addInvUseLine(reservation);
			reservation.setValue("pendingqty", reservation.getDouble("reservedqty"), NOACCESSCHECK);
		}
	}

	/**
	 * Gives each line of the document that has none a line of its shipment (SHIPMENTLINE, by the
	 * document's number, which its shipment carries too), sent from this site and storeroom to the line's site and storeroom.
	 */
	public void setShipmentLines() throws MXException, RemoteException
	{
		MboSetRemote lines = getMboSet("INVUSELINE");
		MboSetRemote shipmentLines = getMboSet("SHIPMENTLINE");
		for (int i = 0; lines.getMbo(i) != null; i++)
		{
			MboRemote line = lines.getMbo(i);
			boolean shipped = false;
			// A line counts as shipped when a shipment line carries its usage line number. Lines
			// to be deleted get no shipment line.
			for (int j = 0; !shipped && shipmentLines.getMbo(j) != null; j++)
				shipped = shipmentLines.getMbo(j).getInt("shipmentlinenum") == line.getInt("invuselinenum");
			if (shipped || line.toBeDeleted())
				continue;
			MboRemote shipmentLine = shipmentLines.add(NOACCESSCHECK);
			// The shipment number is the usage number. The shipment transfer below and the
			// receipt's lookup rely on this.
			shipmentLine.setValue("shipmentnum", getString("invusenum"), 11L);
			shipmentLine.setValue("shipmentlinenum", line.getInt("invuselinenum"), 11L);
			shipmentLine.setValue("fromsiteid", getString("siteid"), 11L);
			// A line with no target site ships within this document's site.
			shipmentLine.setValue("siteid", line.isNull("tositeid") ? getString("siteid") : line.getString("tositeid"), 11L);
			String[] copied = { "itemnum", "itemsetid", "fromstoreloc", "tostoreloc", "quantity", "unitcost" };
			shipmentLine.copyValue(line, copied, copied, 11L);
		}
	}

	/**
	 * Saved with a new status, the usage moves the split quantities of its lines (INVUSELINESPLIT)
	 * from their bins, as the stock transactions do: COMPLETE issues those of an issue line
	 * (MATUSETRANS) and transfers those of a transfer line to the line's storeroom of the same site
	 * (MATRECTRANS TRANSFER); SHIPPED takes those of a transfer line out of their bins (MATRECTRANS
	 * SHIPTRANSFER of the usage's shipment), which the shipment's receipt (SHIPRECEIPT) brings in
	 * at the receiving site, so a shipped transfer moves nothing more when completed.
	 */
	protected void save() throws MXException, RemoteException
	{
		super.save();
		if (!isModified("status"))
			return;
		String status = getTranslator().toInternalString("INVUSESTATUS", getString("status"), this);
		String was = getMboInitialValue("status").isNull() ? "" : getTranslator().toInternalString("INVUSESTATUS", getMboInitialValue("status").asString(), this);
		// Only a change into COMPLETE or SHIPPED moves stock. A new document's null initial status
		// reads as "", so its first save with either status counts. Saving again with the same
		// status moves nothing twice.
		if (status.equals(was) || !status.equals("COMPLETE") && !status.equals("SHIPPED"))
			return;
		MboSetRemote lines = getMboSet("INVUSELINE");
		for (int i = 0; lines.getMbo(i) != null; i++)
		{
			InvUseLine line = (InvUseLine) lines.getMbo(i);
			String toSite = line.isNull("tositeid") ? getString("siteid") : line.getString("tositeid");
			String issueType = null;
			// Issue lines move only on COMPLETE, and return lines never do. Transfer lines move on
			// SHIPPED. On COMPLETE they move only if not shipped before, the target site is this
			// site, and a to-storeroom is given. Every other case leaves issueType null.
			if (!line.isTransfer())
				issueType = status.equals("COMPLETE") && !line.isReturn() ? "ISSUE" : null;
			else if (status.equals("SHIPPED"))
				issueType = "SHIPTRANSFER";
			else if (!was.equals("SHIPPED") && toSite.equals(getString("siteid")) && !line.isNull("tostoreloc"))
				issueType = "TRANSFER";
			MboSetRemote splits = line.getMboSet("INVUSELINESPLIT");
			// A null issueType, or a line to be deleted, stops before the first split. Splits to
			// be deleted are passed over.
			for (int j = 0; issueType != null && !line.toBeDeleted() && splits.getMbo(j) != null; j++)
				if (!splits.getMbo(j).toBeDeleted())
					moveSplit(line, splits.getMbo(j), issueType, toSite);
		}
	}

	/**
	 * The split's quantity issued from its bin (ISSUE) or sent from it to the line's storeroom.
	 */
	private void moveSplit(InvUseLine line, MboRemote split, String issueType, String toSite) throws MXException, RemoteException
	{
		if (issueType.equals("ISSUE"))
		{
			// The "1=2" clause reads no rows, so this named set only collects the new issues of
			// this save, shared by all splits.
			MboRemote issue = getMboSet("$invuseissue", "MATUSETRANS", "1=2").add(NOACCESSCHECK);
			issue.setValue("itemnum", line.getString("itemnum"));
			issue.setValue("itemsetid", line.getString("itemsetid"));
			issue.setValue("storeloc", split.getString("fromstoreloc"));
			issue.setValue("issuetype", getTranslator().toExternalDefaultValue("ISSUETYP", issueType, issue));
			// Issues carry negative quantities: a split of 4 makes an issue of -4.
			issue.setValue("quantity", -split.getDouble("quantity"));
			String[] fromSplit = { "frombin", "fromlot", "fromconditioncode", "rotassetnum" };
			String[] toIssue = { "binnum", "lotnum", "conditioncode", "rotassetnum" };
			issue.copyValue(split, fromSplit, toIssue, 11L);
			String[] fromLine = { "wonum", "assetnum" };
			issue.copyValue(line, fromLine, fromLine, 11L);
			issue.setValue("transdate", MXServer.getMXServer().getDate(), 11L);
			return;
		}
		((InventoryService) MXServer.getMXServer().lookup("INVENTORY")).canGoNegative(getUserInfo(), split.getDouble("quantity"), line.getString("itemnum"),
			line.getString("itemsetid"), split.getString("fromstoreloc"), split.getString("frombin"), split.getString("fromlot"), getString("siteid"));
		// The negative-balance check above runs before the transfer row is added, with the split's
		// positive quantity.
		MboRemote transfer = getMboSet("$invusetransfer", "MATRECTRANS", "1=2").add(NOACCESSCHECK);
		String[] fromLine = { "itemnum", "itemsetid", "tostoreloc" };
		transfer.copyValue(line, fromLine, fromLine, 11L);
		String[] fromSplit = { "fromstoreloc", "frombin", "fromlot", "fromconditioncode", "quantity" };
		String[] toTransfer = { "fromstoreloc", "frombin", "fromlot", "conditioncode", "quantity" };
		transfer.copyValue(split, fromSplit, toTransfer, 11L);
		transfer.setValue("issuetype", getTranslator().toExternalDefaultValue("ISSUETYP", issueType, transfer), 11L);
		transfer.setValue("fromsiteid", getString("siteid"), 11L);
		transfer.setValue("siteid", toSite, 11L);
		transfer.setValue("orgid", getString("orgid"), 11L);
		transfer.setValue("transdate", MXServer.getMXServer().getDate(), 11L);
		if (issueType.equals("SHIPTRANSFER"))
		{
			// These two values match the shipment line made in setShipmentLines, which lets the
			// shipment's receipt find it.
			transfer.setValue("shipmentnum", getString("invusenum"), 11L);
			transfer.setValue("shipmentlinenum", line.getInt("invuselinenum"), 11L);
		}
	}

	/**
	 * A line for the source record's item and open quantity (a reservation's reserved quantity),
	 * for its work order or request.
	 */
	/**
	 * The lines to split (SPLITUSELINE) are the document's usage lines.
	 */
	@Override
	public void initRelationship(String relationName, MboSetRemote relatedSet) throws MXException, RemoteException
	{
		super.initRelationship(relationName, relatedSet);
		if (relationName.equalsIgnoreCase("SPLITUSELINE"))
			((SplitUseLineSet) relatedSet).getSplitUseLineSet(getMboSet("INVUSELINE"));
	}

	/**
	 * The quantity comes from the source's reservedqty, so the source must carry that attribute.
	 */
	public MboRemote addInvUseLine(MboRemote source) throws MXException, RemoteException
	{
		MboRemote line = getMboSet("INVUSELINE").add(NOACCESSCHECK);
		String[] copied = { "itemnum", "itemsetid", "wonum", "requestnum", "assetnum", "tostoreloc", "conditioncode" };
		line.copyValue(source, copied, copied, 11L);
		line.setValue("quantity", source.getDouble("reservedqty"), 11L);
		return line;
	}
}
