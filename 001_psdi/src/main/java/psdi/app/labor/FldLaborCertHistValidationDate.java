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
		// Fields 10 to 14 are Calendar HOUR, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. Both
		// dates are cut to midnight in the user's time zone, so any time today passes and only
		// later days are rejected.
		today.set(10, 0);
		today.set(12, 0);
		today.set(13, 0);
		today.set(14, 0);
		today.set(11, 0);
		entered.set(10, 0);
		entered.set(12, 0);
		entered.set(13, 0);
		entered.set(14, 0);
		entered.set(11, 0);
		if (entered.after(today))
		{
			throw new MXApplicationException("labor", "YearInFuture");
		}
	}
}
