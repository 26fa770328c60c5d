/*
 * A budget flag record: the transaction object, id, rowstamp and amount, plus the rule and budget
 * line involved. It is keyed to its budget when added. updateFlag adds to the stored amount and
 * replaces the rowstamp. On SQL Server the rowstamp is first turned from a bracketed list of
 * numbers into an int.
 */
package psdi.app.po;

import java.rmi.RemoteException;
import java.util.StringTokenizer;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;

public class BudgetFlag extends Mbo
    implements BudgetFlagRemote
{

    public BudgetFlag(MboSet ms)
        throws RemoteException
    {
        super(ms);
    }

    public void add()
        throws MXException, RemoteException
    {
        super.add();
        // BUDGETID takes the owner's unique id, so a flag must be added under a budget.
        setValue("BUDGETID", getOwner().getUniqueIDValue());
    }

    public String getTransactionObject()
        throws RemoteException, MXException
    {
        return getString("TRANSACTIONOBJECT");
    }

    public long getTransactionId()
        throws RemoteException, MXException
    {
        return getLong("TRANSACTIONID");
    }

    public String getTransactionRowstamp()
        throws RemoteException, MXException
    {
        return getString("TRANSACTIONROWSTAMP");
    }

    public long getRuleId()
        throws RemoteException, MXException
    {
        return getLong("BUDGETRULEID");
    }

    public long getBudgetLineId()
        throws RemoteException, MXException
    {
        return getLong("BUDGETLINEID");
    }

    public double getTransactionAmount()
        throws RemoteException, MXException
    {
        return getDouble("TRANSACTIONAMOUNT");
    }

	public void updateFlag (double amount, String rowstamp) throws RemoteException, MXException
	{
		double previousValue = getDouble ("TRANSACTIONAMOUNT");
		// Amounts accumulate: a stored 100 followed by updateFlag(25, ...) leaves 125.
		setValue("TRANSACTIONAMOUNT" , previousValue + amount);

		//On SQL Server the rowstamp arrives as a string which looks like [ i1 i2 i3 i4 ... ],
		//so its bytes are packed into an int
		if (MXServer.getMXServer().getDBPlatform() == DBManager.DBSQLSERVER) {
			//remove the leading [
			if (rowstamp.startsWith("[")) {
				rowstamp = rowstamp.substring(1);
			}
			//remove the trailing ]
			if (rowstamp.endsWith("]")) {
				rowstamp = rowstamp.substring(0, rowstamp.length() - 1);
			}
			StringTokenizer st = new StringTokenizer(rowstamp);
			int res = 0;
			while(st.hasMoreTokens()) {
				String token = st.nextToken();
				// Each token must be a decimal integer; anything else makes parseInt throw
				// NumberFormatException.
				int val = Integer.parseInt(token);
				res = res << 8;
				// Each token keeps only its low 8 bits, so -1 becomes 255. Only the last four
				// tokens remain in the 32-bit int. For example, "[ 0 0 1 2 ]" gives (1 << 8) + 2 =
				// 258.
				res = res + (val & 0xFF);
			}
			setValue("TRANSACTIONROWSTAMP",res);
		} else {
			setValue("TRANSACTIONROWSTAMP" , rowstamp);
		}
	}
}
