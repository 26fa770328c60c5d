package psdi.app.currency;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The "CURRENCY" service. The base currency is the organization's BASECURRENCY1; exchange rates
 * are EXCHANGE rows of the organization, each valid from its active date until its expiry date.
 */
public class CurrencyService extends AppService implements CurrencyServiceRemote
{
	public CurrencyService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * The organization's base currency, "" when the organization has none.
	 */
	public String getBaseCurrency1(String orgId, UserInfo userInfo) throws MXException, RemoteException
	{
		// Each call opens its own set, and the finally closes it even when the query throws.
		MboSetRemote orgSet = getMboSet("ORGANIZATION", userInfo);
		try
		{
			// orgId is bound as a parameter typed like ORGANIZATION.ORGID.
			SqlFormat sqf = new SqlFormat(userInfo, "orgid = :1");
			sqf.setObject(1, "ORGANIZATION", "ORGID", orgId);
			orgSet.setWhere(sqf.format());
			// An unknown organization gives "".
			MboRemote org = orgSet.getMbo(0);
			return org == null ? "" : org.getString("basecurrency1");
		}
		finally
		{
			orgSet.close();
		}
	}

	/**
	 * The rate that converts an amount in currencyFrom to currencyTo on the date: 1 for the same
	 * currency; the latest rate active on the date otherwise; an error when there is none.
	 */
	public double getCurrencyExchangeRate(UserInfo userInfo, String currencyFrom, String currencyTo, Date date, String orgId) throws MXException, RemoteException
	{
		// Codes that match, ignoring case, give 1 without any query, even when no EXCHANGE row
		// exists.
		if (currencyFrom.equalsIgnoreCase(currencyTo))
			return 1.0;
		MboSetRemote exchangeSet = getMboSet("EXCHANGE", userInfo);
		try
		{
			// :4 is bound once and used twice. The active date is inclusive and the expiry
			// exclusive, so a rate that expires on the date no longer counts.
			SqlFormat sqf = new SqlFormat(userInfo, "currencycode = :1 and currencycodeto = :2 and orgid = :3 and activedate <= :4 and (expiredate is null or expiredate > :4)");
			sqf.setObject(1, "EXCHANGE", "CURRENCYCODE", currencyFrom);
			sqf.setObject(2, "EXCHANGE", "CURRENCYCODETO", currencyTo);
			sqf.setObject(3, "EXCHANGE", "ORGID", orgId);
			sqf.setTimestamp(4, date);
			exchangeSet.setWhere(sqf.format());
			// Newest first, so row 0 is the latest rate that applies. For example, with rates
			// active on day 1 and day 60 and none expired, asking on day 90 gives the day 60 rate.
			exchangeSet.setOrderBy("activedate desc");
			MboRemote exchange = exchangeSet.getMbo(0);
			// A missing rate throws; it never comes back as 0.
			if (exchange == null)
				throw new MXApplicationException("currency", "noExchangeRate", new Object[] { currencyFrom, currencyTo });
			return exchange.getDouble("exchangerate");
		}
		finally
		{
			exchangeSet.close();
		}
	}
}
