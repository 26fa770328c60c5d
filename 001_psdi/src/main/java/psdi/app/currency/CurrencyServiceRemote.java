package psdi.app.currency;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The "CURRENCY" service: an organization's base currency and exchange rates between currencies.
 */
public interface CurrencyServiceRemote extends AppServiceRemote
{
	/**
	 * Returns "" when no organization has the id.
	 */
	public abstract String getBaseCurrency1(String orgId, UserInfo userInfo) throws MXException, RemoteException;

	/**
	 * Returns 1 for the same currency and throws when no rate is active on the date.
	 */
	public abstract double getCurrencyExchangeRate(UserInfo userInfo, String currencyFrom, String currencyTo, Date date, String orgId) throws MXException, RemoteException;
}
