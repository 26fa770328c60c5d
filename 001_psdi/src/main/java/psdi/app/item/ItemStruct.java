package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A node of an item assembly structure: the item ITEMNUM under the item PARENT.
 */
public class ItemStruct extends Mbo implements ItemStructRemote
{
	public ItemStruct(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The nodes of the parent item.
	 */
	public MboSetRemote getParents() throws MXException, RemoteException
	{
		// Matches the rows where the parent item is itself the child, that is, where the parent
		// sits in the structure, not the parent's own children.
		return getMboSet("$parents", "ITEMSTRUCT", "itemnum = :parent and itemsetid = :itemsetid");
	}

	public ItemRemote getMyItemMbo() throws MXException, RemoteException
	{
		// Null when no item matches.
		return (ItemRemote) getMboSet("$myitem", "ITEM", "itemnum = :itemnum and itemsetid = :itemsetid").getMbo(0);
	}
}
