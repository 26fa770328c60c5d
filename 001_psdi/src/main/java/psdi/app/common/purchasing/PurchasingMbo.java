package psdi.app.common.purchasing;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Base of the purchasing records (PO, PR and their lines) that may reference a contract.
 */
public abstract class PurchasingMbo extends Mbo
{
	public PurchasingMbo(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The contract's authorization for this record's site, or null when the site may not buy on
	 * the contract.
	 */
	public MboRemote getContractAuth(MboRemote contract) throws MXException, RemoteException
	{
		// ":siteid" is filled from this record. The numbered binds are typed as CONTRACTAUTH
		// attributes.
		SqlFormat sqf = new SqlFormat(this, "contractnum = :1 and revisionnum = :2 and orgid = :3 and authsiteid = :siteid");
		sqf.setObject(1, "CONTRACTAUTH", "CONTRACTNUM", contract.getString("contractnum"));
		sqf.setObject(2, "CONTRACTAUTH", "REVISIONNUM", contract.getString("revisionnum"));
		sqf.setObject(3, "CONTRACTAUTH", "ORGID", contract.getString("orgid"));
		// Null when the site has no authorization row. Only the first row is used.
		return getMboSet("$contractauth", "CONTRACTAUTH", sqf.format()).getMbo(0);
	}

	/**
	 * Takes the contract's currency, and the unit cost of the contract line when one is given.
	 */
	public void copyFromContract(MboRemote contract, MboRemote contractLine) throws MXException, RemoteException
	{
		// A contract with no currency leaves this record's currency as it is.
		if (!contract.isNull("currencycode"))
			setValue("currencycode", contract.getString("currencycode"), 11L);
		// Overwrites the unit cost. A null line leaves it.
		if (contractLine != null)
			setValue("unitcost", contractLine.getDouble("unitcost"), NOACCESSCHECK);
	}
}
