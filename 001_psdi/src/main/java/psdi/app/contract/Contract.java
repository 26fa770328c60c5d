package psdi.app.contract;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A contract with a vendor (purchase, lease, software ...), valid from its start date to its end
 * date.
 */
public class Contract extends Mbo implements ContractRemote
{
	public Contract(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public void validateDates() throws MXException, RemoteException
	{
		// The server's date is used, not the client's.
		Date today = getMboServer().getDate();
		// Both ends are inclusive, so the exact instant of startdate or enddate passes. A null
		// date leaves that side open.
		if ((!isNull("startdate") && today.before(getDate("startdate"))) || (!isNull("enddate") && today.after(getDate("enddate"))))
			throw new MXApplicationException("contract", "InvalidDate");
	}
}
