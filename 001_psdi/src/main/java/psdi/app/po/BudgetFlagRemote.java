/*
 * The remote view of a budget flag. The constants name the attributes behind the getters, and
 * updateFlag changes the stored amount and rowstamp.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface BudgetFlagRemote
    extends MboRemote
{

    public static final String TRANSACTIONOBJECT = "TRANSACTIONOBJECT";
    public static final String TRANSACTIONID = "TRANSACTIONID";
    public static final String TRANSACTIONROWSTAMP = "TRANSACTIONROWSTAMP";
    public static final String TRANSACTIONAMOUNT = "TRANSACTIONAMOUNT";
    public static final String BUDGETRULEID = "BUDGETRULEID";
    public static final String BUDGETLINEID = "BUDGETLINEID";
    public static final String BUDGETID = "BUDGETID";

    public abstract String getTransactionObject()
        throws RemoteException, MXException;

    public abstract long getTransactionId()
        throws RemoteException, MXException;

    public abstract String getTransactionRowstamp()
        throws RemoteException, MXException;

    public abstract long getRuleId()
        throws RemoteException, MXException;

    public abstract long getBudgetLineId()
        throws RemoteException, MXException;

    public abstract double getTransactionAmount()
        throws RemoteException, MXException;

	/**
	 * amount is added to the stored TRANSACTIONAMOUNT rather than replacing it. rowstamp replaces
	 * TRANSACTIONROWSTAMP, after conversion on SQL Server.
	 */
	public abstract void updateFlag (double amount, String rowstamp) throws RemoteException, MXException;
}
