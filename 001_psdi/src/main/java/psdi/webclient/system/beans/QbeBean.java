package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The bean of a search (query by example) dialog: the values typed become the query of the
 * app's list.
 */
public class QbeBean extends DataBean
{
	@Override
	public void setValue(String attribute, String value) throws MXException
	{
		// Values go into the query of the app's list, not into a record; this bean has none.
		app.getResultsBean().setQbe(attribute, value);
	}

	@Override
	public int execute() throws MXException, RemoteException
	{
		// Resetting the list runs the query typed so far.
		app.getResultsBean().reset();
		return EVENT_HANDLED;
	}

	@Override
	public MboRemote getMbo()
	{
		return null;
	}
}
