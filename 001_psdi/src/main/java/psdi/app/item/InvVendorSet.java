package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The vendor records of items.
 */
public class InvVendorSet extends MboSet
{
	public InvVendorSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new InvVendor(ms);
	}

	/**
	 * True when another record of this set for the item is marked default.
	 */
	public boolean defaultVendorFound(String itemnum, InvVendor invVendor) throws MXException, RemoteException
	{
		for (int i = 0; getMbo(i) != null; i++)
		{
			MboRemote other = getMbo(i);
			// Compared by reference so that the record being checked does not find itself. Records
			// marked for deletion are not counted.
			if (other != invVendor && !other.toBeDeleted() && other.getString("itemnum").equals(itemnum) && other.getBoolean("isdefault"))
				return true;
		}
		return false;
	}

	/**
	 * The records of this set marked default for the same item and organization as the given
	 * one, itself included.
	 */
	public int countDefaultVendor(InvVendor invVendor) throws MXException, RemoteException
	{
		int count = 0;
		for (int i = 0; getMbo(i) != null; i++)
		{
			MboRemote other = getMbo(i);
			// This count also matches the organization and includes the given record itself, so a
			// count above one means another default exists.
			if (!other.toBeDeleted() && other.getString("itemnum").equals(invVendor.getString("itemnum"))
					&& other.getString("orgid").equals(invVendor.getString("orgid")) && other.getBoolean("isdefault"))
				count++;
		}
		return count;
	}
}
