/*
 * Budget analysis axis row whose typed getters read its axis number, the object that supplies
 * budget codes, the attribute holding each code and the attribute holding its description.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class BudgetAnalysisAxis extends Mbo implements BudgetAnalysisAxisRemote
{
	public BudgetAnalysisAxis(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public String getBudgetAnalysisAxisNum() throws RemoteException, MXException
	{
		return getString("BUDGETANALYSISAXISNUM");
	}

	public String getObjectName() throws RemoteException, MXException
	{
		return getString("OBJECTNAME");
	}

	public String getAttributeName() throws RemoteException, MXException
	{
		return getString("ATTRIBUTENAME");
	}

	/**
	 * Reads the DESCATTRIBUTENAME column; the column name is shortened, so a search for the full
	 * method name will not find it.
	 */
	public String getDescriptionAttributeName() throws RemoteException, MXException
	{
		return getString("DESCATTRIBUTENAME");
	}
}
