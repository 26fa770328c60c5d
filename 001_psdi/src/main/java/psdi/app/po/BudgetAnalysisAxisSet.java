/*
 * Set of budget analysis axis rows; getMboInstance makes each row a BudgetAnalysisAxis, so callers
 * can cast rows to reach its typed getters.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class BudgetAnalysisAxisSet extends MboSet implements BudgetAnalysisAxisSetRemote
{
	public BudgetAnalysisAxisSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new BudgetAnalysisAxis(ms);
	}
}
