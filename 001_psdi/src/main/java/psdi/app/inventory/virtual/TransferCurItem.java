package psdi.app.inventory.virtual;

import java.rmi.RemoteException;

import psdi.app.inventory.Inventory;
import psdi.app.inventory.InventoryService;
import psdi.app.inventory.InventoryServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * A transfer of the current item of a storeroom (FROMSTORELOC) to another storeroom
 * (TOSTORELOC, TOSITEID), being entered.
 */
public class TransferCurItem extends NonPersistentMbo
{
	public TransferCurItem(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new transfer is kept as a MATRECTRANS transfer from the inventory's default bin to the
	 * receiving storeroom, which moves both balances (within the limits of
	 * InventoryService.canGoNegative): the quantity sent, in the receiving storeroom's issue unit
	 * (times the conversion), with its conversion.
	 */
	protected void save() throws MXException, RemoteException
	{
		Inventory inventory = (Inventory) getOwner();
		// Only a new, undeleted transfer with a receiving storeroom and an Inventory owner creates
		// a record. Any other save writes nothing.
		if (!toBeAdded() || toBeDeleted() || isNull("tostoreloc") || inventory == null)
			return;
		((InventoryService) MXServer.getMXServer().lookup("INVENTORY")).canGoNegative(getUserInfo(), getDouble("quantity"),
			inventory.getCurrentBalance(inventory.getString("binnum"), null), inventory.getDouble("avblbalance"), this);
		// The balance check runs before this record is added. The "1=2" where opens the set empty,
		// only so a record can be added to it.
		MboRemote receipt = getMboSet("$transfer", "MATRECTRANS", "1=2").add(NOACCESSCHECK);
		String[] copied = { "itemnum", "itemsetid", "fromstoreloc", "tostoreloc", "tobin", "tolot", "conditioncode", "gldebitacct", "conversion" };
		receipt.copyValue(this, copied, copied, 11L);
		// The quantity is in the receiving storeroom's unit: for example, 5 sent with conversion
		// 12 gives 60.
		receipt.setValue("quantity", MXMath.multiply(getDouble("quantity"), getDouble("conversion")), 11L);
		receipt.setValue("issuetype", getTranslator().toExternalDefaultValue("ISSUETYP", "TRANSFER", receipt), 11L);
		receipt.setValue("fromsiteid", getString("siteid"), 11L);
		// With no receiving site, the transfer stays within the sending site.
		receipt.setValue("siteid", isNull("tositeid") ? getString("siteid") : getString("tositeid"), 11L);
		receipt.setValue("frombin", inventory.getString("binnum"), 11L);
		receipt.setValue("transdate", MXServer.getMXServer().getDate(), 11L);
	}

	/**
	 * The conversion from the sending storeroom's issue unit to the receiving one's.
	 */
	public void setConversionFactor() throws MXException, RemoteException
	{
		MboRemote from = getMboSet("$fromstoreloc", "INVENTORY", "itemnum = :itemnum and itemsetid = :itemsetid and location = :fromstoreloc and siteid = :siteid").getMbo(0);
		// The receiving inventory is looked up in TOSITEID when it is set, and in the own site
		// otherwise.
		MboRemote to = getMboSet("$tostoreloc", "INVENTORY", "itemnum = :itemnum and itemsetid = :itemsetid and location = :tostoreloc and siteid = " + (isNull("tositeid") ? ":siteid" : ":tositeid")).getMbo(0);
		// If either storeroom does not stock the item, the conversion is left unchanged.
		if (from == null || to == null)
			return;
		InventoryServiceRemote service = (InventoryServiceRemote) MXServer.getMXServer().lookup("INVENTORY");
		try
		{
			double conversion = service.getConversionFactor(getUserInfo(), from.getString("issueunit"), to.getString("issueunit"), getString("itemsetid"), getString("itemnum"));
			// A factor of zero or less is not applied.
			if (conversion > 0)
				setValue("conversion", conversion, 11L);
		}
		catch (MXApplicationException e)
		{
			// no conversion between the units: the conversion stays as entered
		}
	}
}
