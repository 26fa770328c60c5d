package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.app.common.TaxUtility;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The "FINANCIAL" service. Tax rates come from the TAX table (a percentage per tax code, tax type
 * and organization); the TAXTYPE row of a tax type says, in INCLUDETAX1 .. INCLUDETAXn, which
 * earlier taxes it is applied on top of.
 */
public class FinancialService extends AppService implements FinancialServiceRemote
{
	public FinancialService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * The rate, in percent, of the tax code of this tax type in the organization; 0 when there is
	 * none.
	 */
	public double getTaxRate(UserInfo userInfo, String typeCode, String taxCode, String orgId) throws MXException, RemoteException
	{
		// All three values must match.
		SqlFormat sqf = new SqlFormat(userInfo, "taxcode = :1 and typecode = :2 and orgid = :3");
		sqf.setObject(1, "TAX", "TAXCODE", taxCode);
		sqf.setObject(2, "TAX", "TYPECODE", typeCode);
		sqf.setObject(3, "TAX", "ORGID", orgId);
		MboSetRemote taxSet = getMboSet("TAX", userInfo);
		try
		{
			taxSet.setWhere(sqf.format());
			MboRemote tax = taxSet.getMbo(0);
			// Only the first matching row counts. With no row the rate is 0, the same as a 0% tax.
			return tax == null ? 0.0 : tax.getDouble("taxrate");
		}
		finally
		{
			// Closed in every case, including when the query throws.
			taxSet.close();
		}
	}

	public Object getAccountDefaults(UserInfo userInfo, String dfltGroup, String groupValue, String orgId) throws MXException, RemoteException
	{
		SqlFormat sqf = new SqlFormat(userInfo, "dfltgroup = :1 and groupvalue = :2 and orgid = :3");
		sqf.setObject(1, "ACCOUNTDEFAULTS", "DFLTGROUP", dfltGroup);
		sqf.setObject(2, "ACCOUNTDEFAULTS", "GROUPVALUE", groupValue);
		sqf.setObject(3, "ACCOUNTDEFAULTS", "ORGID", orgId);
		MboSetRemote defaults = getMboSet("ACCOUNTDEFAULTS", userInfo);
		try
		{
			defaults.setWhere(sqf.format());
			MboRemote accountDefault = defaults.getMbo(0);
			// Null when the organization has no default for this group value.
			return accountDefault == null ? null : accountDefault.getString("glaccount");
		}
		finally
		{
			defaults.close();
		}
	}

	/**
	 * Entry i (1 .. n) is true when tax i is included in the base that this tax type is applied
	 * to; entry 0 is unused.
	 */
	public boolean[] getIncludeTax(UserInfo userInfo, String typeCode, String orgId, MboRemote mbo) throws MXException, RemoteException
	{
		// The array has one slot more than there are taxes, so tax i sits at index i.
		int numberOfTaxes = TaxUtility.getTaxUtility().getNumberofTaxes();
		boolean[] includeTax = new boolean[numberOfTaxes + 1];
		SqlFormat sqf = new SqlFormat(userInfo, "typecode = :1 and orgid = :2");
		sqf.setObject(1, "TAXTYPE", "TYPECODE", typeCode);
		sqf.setObject(2, "TAXTYPE", "ORGID", orgId);
		// The set is kept on the given record under a name for each type code, so each type code
		// has its own.
		MboRemote taxType = mbo.getMboSet("$includetax" + typeCode, "TAXTYPE", sqf.format()).getMbo(0);
		if (taxType != null)
		{
			// Only taxes numbered below this type's own code can be included: type 3 reads
			// INCLUDETAX1 and INCLUDETAX2. A type code that is not a number makes parseInt throw
			// NumberFormatException.
			for (int i = 1; i < Integer.parseInt(typeCode) && i <= numberOfTaxes; i++)
				includeTax[i] = taxType.getBoolean("includetax" + i);
		}
		// With no TAXTYPE row every entry is false.
		return includeTax;
	}
}
