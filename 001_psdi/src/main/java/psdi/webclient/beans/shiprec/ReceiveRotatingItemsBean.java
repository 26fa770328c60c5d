/*
 * Saves the bean's record set after the inherited execute, skipping execute on an empty set;
 * system errors show a message box, while application errors reset and reinitialize the bean, then
 * are rethrown.
 */
package psdi.webclient.beans.shiprec;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class ReceiveRotatingItemsBean extends DataBean
{
	public ReceiveRotatingItemsBean()
	{
	}

	public int execute() throws MXException, RemoteException
	{
		MboSetRemote thisMboSet = getMboSet();
		try
		{
			if (!thisMboSet.isEmpty())
				super.execute();
		}
		catch (MXSystemException e)
		{
			WebClientEvent event = clientSession.getCurrentEvent();
			clientSession.showMessageBox(event, e);
			e.printStackTrace();
			return EVENT_HANDLED;
		}
		catch (MXApplicationException appe)
		{
			reset();
			initialize();
			appe.printStackTrace();
			throw appe;
		}
		// Runs after a successful execute or an empty set, but not after a caught system error.
		thisMboSet.save();
		return EVENT_HANDLED;
	}
}
