package psdi.app.inventory.virtual;

import java.rmi.RemoteException;

import psdi.app.inventory.InventoryServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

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
	 * The conversion from the sending storeroom's issue unit to the receiving one's.
	 */
	public void setConversionFactor() throws MXException, RemoteException
	{
		MboRemote from = getMboSet("$fromstoreloc", "INVENTORY", "itemnum = :itemnum and itemsetid = :itemsetid and location = :fromstoreloc and siteid = :siteid").getMbo(0);
		MboRemote to = getMboSet("$tostoreloc", "INVENTORY", "itemnum = :itemnum and itemsetid = :itemsetid and location = :tostoreloc and siteid = :tositeid").getMbo(0);
		if (from == null || to == null)
			return;
		InventoryServiceRemote service = (InventoryServiceRemote) MXServer.getMXServer().lookup("INVENTORY");
		try
		{
			double conversion = service.getConversionFactor(getUserInfo(), from.getString("issueunit"), to.getString("issueunit"), getString("itemsetid"), getString("itemnum"));
			if (conversion > 0)
				setValue("conversion", conversion, 11L);
		}
		catch (MXApplicationException e)
		{
			// no conversion between the units: the conversion stays as entered
		}
	}
}
