package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

/**
 * The tax types of an organization (TAXTYPE): one a tax code number, with whether the tax loads
 * the cost of issues and of stock and which earlier taxes it is applied on.
 */
public class TaxTypeSet extends MboSet implements TaxTypeSetRemote
{
	/**
	 * Its rows give FinancialService.getIncludeTax the INCLUDETAX flags of a tax type.
	 */
	public TaxTypeSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}
}
