package psdi.app.inventory;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The balance of an item in one bin (and lot) of a storeroom: the current balance, the last
 * physical count, and their reconciliation. Each change of the balance other than by an issue or
 * receipt is recorded as an INVTRANS row.
 */
public class InvBalances extends Mbo implements InvBalancesRemote
{
	public InvBalances(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public double getCurrentBalance() throws MXException, RemoteException
	{
		return getDouble("curbal");
	}

	public double getPhysicalCount() throws MXException, RemoteException
	{
		return getDouble("physcnt");
	}

	/**
	 * Sets the current balance, recording the difference as an adjustment of the transaction
	 * type (CURBALADJ, RECBALADJ).
	 */
	private void setBalance(double newBalance, String transType) throws MXException, RemoteException
	{
		// Read before CURBAL is set below; reversing the order would record 0. With a balance of
		// 10 and a new balance of 7, the quantity is -3 and both rows show 7.
		double quantity = newBalance - getDouble("curbal");
		MboRemote trans = getMboSet("INVTRANS").add(NOACCESSCHECK);
		// Stored as the external value of the ITTYPE synonym for the internal type.
		trans.setValue("transtype", getTranslator().toExternalDefaultValue("ITTYPE", transType, this), 11L);
		trans.setValue("itemnum", getString("itemnum"), 11L);
		trans.setValue("itemsetid", getString("itemsetid"), 11L);
		trans.setValue("storeloc", getString("location"), 11L);
		trans.setValue("siteid", getString("siteid"), 11L);
		trans.setValue("binnum", getString("binnum"), 11L);
		trans.setValue("lotnum", getString("lotnum"), 11L);
		trans.setValue("quantity", quantity, 11L);
		trans.setValue("curbal", newBalance, 11L);
		// The count is copied unchanged; an adjustment does not touch it.
		trans.setValue("physcnt", getDouble("physcnt"), 11L);
		trans.setValue("transdate", getMboServer().getDate(), 11L);
		setValue("curbal", newBalance, 11L);
	}

	public void adjustCurrentBalance(double newBalance) throws MXException, RemoteException
	{
		setBalance(newBalance, "CURBALADJ");
	}

	public void adjustPhysicalCount(double physicalCount, Date countDate) throws MXException, RemoteException
	{
		// A new count leaves the balance unreconciled until reconcileBalances.
		setValue("physcnt", physicalCount, 11L);
		setValue("physcntdate", countDate, 11L);
		setValue("reconciled", false, 11L);
	}

	/**
	 * Records, without changing the balance, what reconciling would adjust it by (PRE_ADJUSTMENT)
	 * and when (PRE_DATE).
	 */
	public void previewReconcileBalances() throws MXException, RemoteException
	{
		// With a count of 12 and a balance of 10 this gives 2. The balance and the reconciled flag
		// stay unchanged.
		setValue("pre_adjustment", getDouble("physcnt") - getDouble("curbal"), 11L);
		setValue("pre_date", getMboServer().getDate(), 11L);
	}

	/**
	 * Brings the current balance to the physical count and marks the balance reconciled.
	 */
	public void reconcileBalances() throws MXException, RemoteException
	{
		// Exact double comparison. When the values are equal no INVTRANS row is written, but the
		// balance is still marked reconciled.
		if (getDouble("physcnt") != getDouble("curbal"))
			setBalance(getDouble("physcnt"), "RECBALADJ");
		setValue("reconciled", true, 11L);
	}

	/**
	 * Writes the balance in its set's transaction.
	 */
	public void save() throws MXException, RemoteException
	{
		super.save();
	}
}
