/*
 * Set of inventory records that can be narrowed by attribute and value pairs, and that holds a
 * balances set handed to it.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class InventorySet extends MboSet implements InventorySetRemote
{
	/**
	 * Set by setInvbalancesSet; null until then.
	 */
	private MboSetRemote invBalancesSet = null;

	public InventorySet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Inventory(ms);
	}

	public void getCustomInventorySet(String[] attributes, String[] values) throws MXException, RemoteException
	{
		// Starts from an always-true test so each pair joins with a leading and. An empty or null
		// value becomes an is null test with no parameter, so {itemnum, binnum} with {"A1", ""}
		// gives 1 = 1 and itemnum = :1 and binnum is null.
		StringBuilder where = new StringBuilder("1 = 1");
		for (int i = 0; i < attributes.length; i++)
			where.append(" and ").append(attributes[i]).append(values[i] == null || values[i].length() == 0 ? " is null" : " = :" + (i + 1));
		SqlFormat sqf = new SqlFormat(getUserInfo(), where.toString());
		for (int i = 0; i < attributes.length; i++)
			if (values[i] != null && values[i].length() > 0)
				sqf.setObject(i + 1, "INVENTORY", attributes[i], values[i]);
		setWhere(sqf.format());
		// Refetches the set so the new where clause takes effect.
		reset();
	}

	public void setInvbalancesSet(MboSetRemote invBalancesSet) throws MXException, RemoteException
	{
		this.invBalancesSet = invBalancesSet;
	}
}
