/*
 * Rejects a certification history validation date that falls on a later day than today in the
 * user's time zone. An empty date is accepted.
 */
package psdi.app.labor;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.TimeZone;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldLaborCertHistValidationDate extends MAXTableDomain
{
	public FldLaborCertHistValidationDate(MboValue mbv)
	{
		super(mbv);
	}

	public void validate()  throws MXException, RemoteException
	{
		if (getMboValue().isNull())
		{
			return;
		}
		TimeZone userTimeZone = getMboValue().getMbo().getUserInfo().getTimeZone();
		Calendar today = Calendar.getInstance(userTimeZone);
		Calendar entered = Calendar.getInstance(userTimeZone);
		entered.setTime(getMboValue().getDate());
		// Both dates are cut to midnight in the user's time zone, so any time today passes and only
		// later days are rejected.
		today.set(Calendar.HOUR, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// Setting HOUR alone keeps AM/PM, so 14:30 would become 12:00 noon. Setting HOUR_OF_DAY
		// last forces midnight, giving 00:00.
		today.set(Calendar.HOUR_OF_DAY, 0);
		entered.set(Calendar.HOUR, 0);
		entered.set(Calendar.MINUTE, 0);
		entered.set(Calendar.SECOND, 0);
		entered.set(Calendar.MILLISECOND, 0);
		entered.set(Calendar.HOUR_OF_DAY, 0);
		if (entered.after(today))
		{
			throw new MXApplicationException("labor", "YearInFuture");
		}
	}
}
