package psdi.app.common;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A labor, craft, skill level, vendor or contract field of a record that names a labor craft
 * rate: the fields entered together must match a LABORCRAFTRATE row of the organization.
 */
public class FldCommonLaborCraftRate extends MAXTableDomain
{
	/**
	 * Whether validate checks the entered fields together against the labor craft rates; else
	 * the value is checked through the field's relationship alone.
	 */
	private boolean validateEnteredFields = false;

	/** Set when the entered fields were completed from the one rate they match. */
	private boolean foundLaborCraftRateFromLookup = false;

	/**
	 * Checks the value through the field's relationship alone.
	 */
	public FldCommonLaborCraftRate(MboValue mbv)
	{
		this(mbv, false);
	}

	public FldCommonLaborCraftRate(MboValue mbv, boolean validateEnteredFields)
	{
		super(mbv);
		this.validateEnteredFields = validateEnteredFields;
	}

	public void setFoundLaborCraftRateFromLookup(boolean found)
	{
		foundLaborCraftRateFromLookup = found;
	}

	/**
	 * Refuses a value with which the entered fields match no labor craft rate, unless they were
	 * completed from a rate.
	 */
	public void validate() throws MXException, RemoteException
	{
		// An empty field needs no check, and neither do fields that were completed from their one
		// matching rate.
		if (getMboValue().isNull() || foundLaborCraftRateFromLookup)
			return;
		if (!validateEnteredFields)
		{
			super.validate();
			return;
		}
		MboSetRemote rates = getMboValue().getMbo().getMboSet("$ENTEREDLABORCRAFTRATE", "LABORCRAFTRATE",
				getSqlForEnteredFields().format());
		// reset makes the set fetch again, so the check sees the fields as they are now.
		rates.reset();
		if (rates.isEmpty())
		{
			MboRemote mbo = getMboValue().getMbo();
			// The message names the labor and craft only.
			throw new MXApplicationException("labor", "invalidlaborcraftrate",
					new String[] { mbo.getString("laborcode"), mbo.getString("craft") });
		}
	}

	/**
	 * The entered labor, craft, skill level, vendor and contract, and the organization, as a
	 * where clause on LABORCRAFTRATE.
	 */
	public SqlFormat getSqlForEnteredFields() throws RemoteException, MXException
	{
		MboRemote mbo = getMboValue().getMbo();
		String[] attrs = { "laborcode", "craft", "skilllevel", "vendor", "contractnum", "orgid" };
		// "1=1" lets each entered field add its own "and" condition; with none entered, every rate
		// matches.
		StringBuilder sql = new StringBuilder("1=1 ");
		for (int i = 0; i < attrs.length; i++)
		{
			if (!mbo.isNull(attrs[i]))
				sql.append("and ").append(attrs[i]).append("=:").append(i + 1).append(" ");
		}
		SqlFormat sqf = new SqlFormat(mbo, sql.toString());
		for (int i = 0; i < attrs.length; i++)
		{
			if (!mbo.isNull(attrs[i]))
				sqf.setObject(i + 1, "LABORCRAFTRATE", attrs[i].toUpperCase(), mbo.getString(attrs[i]));
		}
		return sqf;
	}
}
