package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of a node of an item assembly structure.
 */
public interface ItemStructRemote extends MboRemote
{
	/**
	 * The item of this node.
	 */
	public abstract ItemRemote getMyItemMbo() throws MXException, RemoteException;
}
