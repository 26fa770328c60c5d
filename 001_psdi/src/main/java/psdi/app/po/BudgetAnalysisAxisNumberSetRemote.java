package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface BudgetAnalysisAxisNumberSetRemote extends MboSetRemote
{
	/**
	 * The attributes an axis keeps when a budget is duplicated.
	 */
	public static final String[] FIELDS_TO_COPY = { "BUDGETANALYSISAXISNUM", "SEQUENCE", "CONDITION" };

	/**
	 * In BudgetAnalysisAxisNumberSet this is the highest SEQUENCE of the set's rows, or 0 when the
	 * set is empty.
	 */
	public abstract int getSequenceMax() throws RemoteException, MXException;
}
