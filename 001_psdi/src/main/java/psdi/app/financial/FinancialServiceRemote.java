package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The "FINANCIAL" service: tax rates and the taxes each tax type is applied on top of.
 */
public interface FinancialServiceRemote extends AppServiceRemote
{
	/**
	 * The rate, in percent, of the tax code for this type and organization, or 0 when there is
	 * none.
	 */
	public abstract double getTaxRate(UserInfo userInfo, String typeCode, String taxCode, String orgId) throws MXException, RemoteException;

	/**
	 * The GL account the organization's account defaults (ACCOUNTDEFAULTS) give a group value of
	 * a default group, such as ROTSUSPACCT of INVRELACC.
	 */
	public abstract Object getAccountDefaults(UserInfo userInfo, String dfltGroup, String groupValue, String orgId) throws MXException, RemoteException;

	/**
	 * Index i is true when tax i is in this type's base. Index 0 is unused.
	 */
	public abstract boolean[] getIncludeTax(UserInfo userInfo, String typeCode, String orgId, MboRemote mbo) throws MXException, RemoteException;
}
