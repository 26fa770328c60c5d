package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * The Change Status dialog of an app's records: its record holds the new status, the date and
 * the memo, and its OK changes the status of the current record (or of the records chosen in the
 * list).
 */
public class ChangeStatusBean extends DataBean
{
	/**
	 * The OK run as a long operation (beforedolongop) first needs the new status, a required field
	 * of the dialog's record.
	 */
	public int callMethod(WebClientEvent event) throws MXException
	{
		try
		{
			// Checking here stops the long operation from starting without a status; a failed
			// check throws before super runs.
			if (event.getType().equalsIgnoreCase("beforedolongop"))
				validate();
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
		return super.callMethod(event);
	}

	/**
	 * OK: the new status, a required field of the dialog's record, is checked first; the status is
	 * changed on a copy of the record, saved at once (ChangeStatusSet); the dialog's row, its work
	 * done, is dropped and the page reads the record again, as stored.
	 */
	public int execute() throws MXException, RemoteException
	{
		validate();
		int ret = super.execute();
		// The reset comes after super.execute, so the status is changed before the row is dropped.
		getMboSet().reset();
		sessionContext.queueRefreshEvent();
		return ret;
	}

	/**
	 * Cancel drops the dialog's row (the status chosen): the record's later save, which saves its
	 * dialog set with it, neither changes the status nor checks the row's required status.
	 */
	public int cancelDialog() throws MXException, RemoteException
	{
		// The reset comes before super.cancelDialog closes the dialog, so the row is gone by the
		// time the record is saved.
		getMboSet().reset();
		return super.cancelDialog();
	}
}
