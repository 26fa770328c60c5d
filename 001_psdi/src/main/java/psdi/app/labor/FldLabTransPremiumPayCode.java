/*
 * Validates a premium pay code on a labor transaction and derives the premium pay rate and rate
 * type from it. The constructor ties validation to PPCRAFTRATE rows that match the transaction's
 * code, craft and org. action resets premium hours when the code is cleared, then always calls
 * checkPremiumPayData. That method looks up a labor-specific rate first, then the craft rate or
 * the inherited premium pay default, and converts the result when a labor contract uses another
 * currency. getList offers the craft's premium pay codes and needs craft to be set.
 */
package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.app.currency.CurrencyServiceRemote;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;

public class FldLabTransPremiumPayCode extends MAXTableDomain
{
	public FldLabTransPremiumPayCode(MboValue mbv)
	{
		super(mbv);
		// The :premiumpaycode, :craft and :orgid binds come from the current labor transaction, so
		// a code is valid only where a craft rate row exists for that craft and org.
		setRelationship("ppcraftrate", "premiumpaycode = :premiumpaycode and craft = :craft and orgid = :orgid");
	}

	public void action() throws MXException, RemoteException
	{
		super.action();
		LabTrans labTrans = (LabTrans) getMboValue().getMbo();
		// Clearing the code clears the derived rate and rate type, zeroes premium hours and sets
		// READONLY on them. Any other value clears that flag again.
		if (getMboValue().isNull())
		{
			labTrans.setValueNull("premiumpayrate", NOACCESSCHECK);
			labTrans.setValueNull("premiumpayratetype", NOACCESSCHECK);
			labTrans.setValue("premiumpayhours", 0.0D, NOACCESSCHECK);
			getMboValue("premiumpayhours").setFlag(READONLY, true);
		}
		else
			getMboValue("premiumpayhours").setFlag(READONLY, false);
		// This runs for both null and non-null values, and it throws invalidpremiumcode whenever
		// craft is empty.
		checkPremiumPayData();
	}

	private void checkPremiumPayData() throws MXException, RemoteException
	{
		// rate starts at 0 and ratetype at null, and these are the values written when no lookup
		// matches.
		double rate = 0.0D;
		String ratetype = null;
		LabTrans labTrans = (LabTrans) getMboValue().getMbo();
		if (labTrans.isNull("craft"))
		{
			throw new MXApplicationException("labor", "invalidpremiumcode");
		}
		String sql = "craft = :1 and premiumpaycode = :2 and orgid = :3 ";
		SqlFormat sqf = null;
		// The labor-specific rate is tried only when a labor code is set, and getMbo(0) takes the
		// first row whose rate is not null.
		if (!labTrans.isNull("laborcode"))
		{
			String sql1 = sql + " and laborcode = :4 and rate is not null";
			sqf = new SqlFormat(labTrans.getUserInfo(), sql1);
			sqf.setObject(1, "PPLABORRATE", "CRAFT", labTrans.getString("craft"));
			sqf.setObject(2, "PPLABORRATE", "PREMIUMPAYCODE", labTrans.getString("premiumpaycode"));
			sqf.setObject(3, "PPLABORRATE", "ORGID", labTrans.getString("orgid"));
			sqf.setObject(4, "PPLABORRATE", "LABORCODE", labTrans.getString("laborcode"));
			MboRemote ppLaborRate = labTrans.getMboSet("$PPLABORRATE", "PPLABORRATE", sqf.format()).getMbo(0);
			if (ppLaborRate != null)
				rate = ppLaborRate.getDouble("rate");
		}
		sqf = new SqlFormat(labTrans.getUserInfo(), sql);
		sqf.setObject(1, "PPCRAFTRATE", "CRAFT", labTrans.getString("craft"));
		sqf.setObject(2, "PPCRAFTRATE", "PREMIUMPAYCODE", labTrans.getString("premiumpaycode"));
		sqf.setObject(3, "PPCRAFTRATE", "ORGID", labTrans.getString("orgid"));
		// When no craft row matches, the rate stays as the labor rate (or 0) and the rate type
		// stays null.
		MboRemote ppCraftRate = labTrans.getMboSet("$PPCRAFTRATE", "PPCRAFTRATE", sqf.format()).getMbo(0);
		if (ppCraftRate != null)
		{
			// An inheriting craft row defers to the PREMIUMPAY record's default rate and type.
			// Otherwise the craft row's own rate and type are used. Either way the rate type never
			// comes from the labor rate.
			if (ppCraftRate.getBoolean("inherit"))
			{
				sqf = new SqlFormat(labTrans.getUserInfo(), "premiumpaycode = :1 and orgid = :2");
				sqf.setObject(1, "PREMIUMPAY", "PREMIUMPAYCODE", labTrans.getString("premiumpaycode"));
				sqf.setObject(2, "PREMIUMPAY", "ORGID", labTrans.getString("orgid"));
				MboRemote premiumMbo = labTrans.getMboSet("$PREMIUMPAY", "PREMIUMPAY", sqf.format()).getMbo(0);
				if (premiumMbo != null)
				{
					// A labor rate of exactly 0 counts as no rate, so it falls back. For example,
					// labor rate 0 and craft rate 12.5 give 12.5, while labor rate 15 keeps 15.
					if (rate == 0.0D)
						rate = premiumMbo.getDouble("defaultrate");
					ratetype = premiumMbo.getString("defaultratetype");
				}
			} else
			{
				if (rate == 0.0D)
					rate = ppCraftRate.getDouble("rate");
				ratetype = ppCraftRate.getString("ratetype");
			}
		}
		// Currency conversion applies only when both a labor code and a contract number are set. A
		// null revision matches only contract rows whose revision is null.
		if (!labTrans.isNull("laborcode") && !labTrans.isNull("contractnum"))
		{
			String sqlString = "orgid = :1 and contractnum = :2";
			if (!labTrans.isNull("revisionnum"))
				sqlString = sqlString + " and revisionnum = :3";
			else
				sqlString = sqlString + " and revisionnum is null";
			String contractCurrency = null;
			MboRemote contract = null;
			SqlFormat sqf1 = new SqlFormat(sqlString);
			sqf1.setObject(1, "CONTRACT", "orgid", labTrans.getString("orgid"));
			sqf1.setObject(2, "CONTRACT", "contractnum", labTrans.getString("contractnum"));
			sqf1.setInt(3, labTrans.getInt("revisionnum"));
			contract = labTrans.getMboSet("$contract1","CONTRACT",sqf1.format()).getMbo(0);
			if (contract != null)
			{
				contractCurrency = contract.getString("currencycode");
			}
			CurrencyServiceRemote currService = (CurrencyServiceRemote)MXServer.getMXServer().lookup("CURRENCY");
			String baseCurrency1 = currService.getBaseCurrency1(labTrans.getString("orgid"), labTrans.getUserInfo());
			// If no contract is found, or its currency equals the org's base currency, the rate is
			// left as it is. Otherwise, for example, rate 20 with exchange rate 1.1 becomes 22.
			if (contractCurrency != null && !contractCurrency.equals(baseCurrency1))
			{
				double exchangeRate = currService.getCurrencyExchangeRate(labTrans.getUserInfo(), contractCurrency, baseCurrency1, MXServer.getMXServer().getDate(), labTrans.getString("orgid"));
				rate = MXMath.multiply(exchangeRate, rate);
			}
		}
		// Both fields are written unconditionally, overwriting any earlier rate with the freshly
		// derived values.
		labTrans.setValue("premiumpayratetype", ratetype, NOACCESSCHECK);
		labTrans.setValue("premiumpayrate", rate, NOACCESSCHECK);
	}

	public MboSetRemote getList() throws MXException, RemoteException
	{
		// The list needs craft because each PPCRAFTRATE row is per craft. It returns that craft's
		// rows in the org that carry a premium pay code.
		if (getMboValue("craft").isNull())
			throw new MXApplicationException("labrep", "reqdcraft");
		String str = "craft = :1 and orgid = :2 and premiumpaycode is not null";
		SqlFormat sqf = new SqlFormat(getMboValue().getMbo().getUserInfo(), str);
		sqf.setObject(1, "PPCRAFTRATE", "CRAFT", getMboValue("craft").getString());
		sqf.setObject(2, "PPCRAFTRATE", "ORGID", getMboValue("orgid").getString());
		MboSetRemote ppCraftRateSet = null;
		ppCraftRateSet = getMboValue().getMbo().getMboSet("$PPCRAFTRATE", "PPCRAFTRATE", sqf.format());
		return ppCraftRateSet;
	}
}
