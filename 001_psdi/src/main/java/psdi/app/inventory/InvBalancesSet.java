package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class InvBalancesSet extends MboSet
{
	public InvBalancesSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new InvBalances(ms);
	}

	/**
	 * Adds the quantity to the balance of the transaction's item in the storeroom, bin and lot
	 * (making the balance when there is none), written by the transaction's save with the sets
	 * its writing opened. The transactions of one record (as an inventory usage's) saved in its
	 * transaction add to one balance object, so that those saved together all count.
	 */
	static void addToBalance(Mbo transaction, String storeroom, String siteid, String binnum, String lotnum, double quantity)
		throws MXException, RemoteException
	{
		// An empty bin or lot matches only balances where that column is null, because the clause
		// then uses "is null" in place of the bind.
		SqlFormat sqf = new SqlFormat(transaction, "itemnum = :itemnum and itemsetid = :itemsetid and location = :1 and siteid = :2 and "
				+ (binnum.length() == 0 ? "binnum is null" : "binnum = :3") + " and " + (lotnum.length() == 0 ? "lotnum is null" : "lotnum = :4"));
		sqf.setObject(1, "INVBALANCES", "LOCATION", storeroom);
		sqf.setObject(2, "INVBALANCES", "SITEID", siteid);
		sqf.setObject(3, "INVBALANCES", "BINNUM", binnum);
		sqf.setObject(4, "INVBALANCES", "LOTNUM", lotnum);
		MboRemote owner = transaction.getOwner();
		// When the owner shares this transaction's MX transaction, the set hangs off the owner.
		// The lines of one usage saved together then reach the same set by name and add to one
		// balance object. A transaction on its own holds its own set.
		MboRemote holder = owner != null && owner.getMXTransaction() == transaction.getMXTransaction() ? owner : transaction;
		MboSetRemote balances = holder.getMboSet("$balance" + transaction.getString("itemnum") + "|" + siteid + "|" + storeroom + "|" + binnum + "|" + lotnum, "INVBALANCES", sqf.format());
		// A set with pending changes is kept so earlier additions in this save are not lost.
		// Otherwise reset reads the current stored row.
		if (!balances.toBeSaved())
			balances.reset();
		MboRemote balance = balances.getMbo(0);
		if (balance == null)
		{
			balance = balances.add(NOACCESSCHECK);
			balance.setValue("itemnum", transaction.getString("itemnum"), 11L);
			balance.setValue("itemsetid", transaction.getString("itemsetid"), 11L);
			balance.setValue("location", storeroom, 11L);
			balance.setValue("siteid", siteid, 11L);
			balance.setValue("binnum", binnum, 11L);
			balance.setValue("lotnum", lotnum, 11L);
		}
		// The quantity is signed: a current balance of 10 plus -3 leaves 7.
		balance.setValue("curbal", balance.getDouble("curbal") + quantity, 11L);
	}
}
