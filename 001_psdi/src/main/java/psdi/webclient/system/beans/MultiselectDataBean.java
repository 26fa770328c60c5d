package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class MultiselectDataBean extends DataBean
{
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		// When multiselect is on, table domain lookup is needed to
		// decide which value to display for such cases.
		setApp();
		// The bean may not have fetched its set yet, so it is fetched here before the lookup flag
		// is set on it.
		if (mboSetRemote == null)
			mboSetRemote = getMboSetRemote();
		mboSetRemote.setTableDomainLookup(true);
	}

	public int callMethod(WebClientEvent event) throws MXException
	{
		// Passes the multiselect mboset as the parameter of the called
		// event method.

		try
		{
			final Class[] paramTypes =
			{ MboSetRemote.class };

			final Object[] params =
			{ getMboSet() };

			return callMethod(event, paramTypes, params);
		}
		catch (Exception mxe)
		{
			if (mxe instanceof MXException)
				throw (MXException) mxe;
			// Errors other than MXException are printed and reported as 0 rather than thrown.
			mxe.printStackTrace();

			return 0;
		}
	}

	public int setvalue() throws MXException, RemoteException
	{
		WebClientEvent event = clientSession.getCurrentEvent();

		// If not for a specific row, do normal setvalue.
		if (event.getRow() < 0 )
		{
			return super.setvalue();
		}

		// Save the new value for later checking after super.setvalue does it's thing.
		String newValue = (String) event.getValue();

		// The select state only changes when the parent set the value, which it signals by
		// returning EVENT_HANDLED; an empty new value unselects the row and any other value selects
		// it.
		int retValue = super.setvalue();

		if (retValue == EVENT_HANDLED )
		{
			if (WebClientRuntime.isNull(newValue))
			{
				unselect(event.getRow());
			}
			else
			{
				select(event.getRow());
			}
		}

		return retValue;
	}
}
