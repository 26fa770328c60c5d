package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.inventory.virtual.SplitUseLineSet;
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
			for (int j = 0; !shipped && shipmentLines.getMbo(j) != null; j++)
				shipped = shipmentLines.getMbo(j).getInt("shipmentlinenum") == line.getInt("invuselinenum");
			if (shipped || line.toBeDeleted())
				continue;
			MboRemote shipmentLine = shipmentLines.add(2L);
			shipmentLine.setValue("shipmentnum", getString("invusenum"), 11L);
			shipmentLine.setValue("shipmentlinenum", line.getInt("invuselinenum"), 11L);
			shipmentLine.setValue("fromsiteid", getString("siteid"), 11L);
			shipmentLine.setValue("siteid", line.isNull("tositeid") ? getString("siteid") : line.getString("tositeid"), 11L);
			String[] copied = { "itemnum", "itemsetid", "fromstoreloc", "tostoreloc", "quantity", "unitcost" };
			shipmentLine.copyValue(line, copied, copied, 11L);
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

	public MboRemote addInvUseLine(MboRemote source) throws MXException, RemoteException
	{
		MboRemote line = getMboSet("INVUSELINE").add(2L);
		String[] copied = { "itemnum", "itemsetid", "wonum", "requestnum", "assetnum", "tostoreloc", "conditioncode" };
		line.copyValue(source, copied, copied, 11L);
		line.setValue("quantity", source.getDouble("reservedqty"), 11L);
		return line;
	}
}
