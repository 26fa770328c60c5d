package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.app.workorder.WORemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The dialog confirmlabtrans that WOAppBean.STOPTIMER opens over the work order: it shows the
 * work order's labor transactions, the user's running timer among them; OK stops the timer (its
 * labor transaction gets its finish and hours) and saves the work order.
 */
public class ConfirmLabTransBean extends DataBean
{
	public int execute() throws MXException, RemoteException
	{
		DataBean appBean = app.getAppBean();
		((WORemote) appBean.getMbo()).stopTimer();
		// Saved right after stopping, so the timer's finish and hours are stored with the work
		// order.
		appBean.save();
		return EVENT_HANDLED;
	}
}
