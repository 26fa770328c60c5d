package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * The list of an app (the table of its list tab): the app bean's records, filtered by the
 * query. Choosing a row makes it the app's current record and shows the main tab. A list of
 * another object (its control's mboname) lists that object's records.
 */
public class ResultsBean extends DataBean
{
	@Override
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		return mboName != null ? super.getMboSetRemote() : app.getAppBean().getMboSet();
	}

	@Override
	public int selectrecord() throws MXException, RemoteException
	{
		if (isTableStateFlagSet(TABLE_SELECT_MODE) || mboName != null)
		{
			// rows are being selected: the row's selection changes, the list stays
			return super.selectrecord();
		}
		super.selectrecord();
		app.getAppBean().setCurrentRow(getCurrentRow());
		// the record opens on the main tab, by a tab change sent to the main record
		clientSession.queueEvent(new WebClientEvent("changetab", "mainrec", "main", clientSession));
		return EVENT_HANDLED;
	}

	/**
	 * The record of the unique id is found on the list and becomes the app's current record.
	 */
	@Override
	public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException
	{
		MboRemote mbo = super.getMboForUniqueId(id);
		if (mbo != null && mboName == null)
		{
			app.getAppBean().setCurrentRow(getCurrentRow());
		}
		return mbo;
	}

	/**
	 * The app's records changed outside the list (as by an import): the list is read again, the
	 * app's current record kept, unless it holds unsaved changes; the warnings its records gave
	 * are shown.
	 */
	@Override
	public void recHasChanged()
	{
		try
		{
			if (mboName == null && app.getAppBean() instanceof AppBean && !app.getAppBean().toBeSaved())
			{
				clientSession.addMXWarnings(app.getAppBean().getMboSet().getWarnings());
				((AppBean) app.getAppBean()).REFRESH();
				return;
			}
		}
		catch (MXException e)
		{
			clientSession.showMessageBox(e);
		}
		catch (RemoteException e)
		{
			clientSession.showMessageBox(new psdi.util.MXSystemException("system", "remoteexception", e));
		}
		super.recHasChanged();
	}

	public int clearfilter() throws MXException, RemoteException
	{
		resetQbe();
		reset();
		return EVENT_HANDLED;
	}

	public String getCompleteWhere() throws MXException, RemoteException
	{
		return getMboSet().getCompleteWhere();
	}

	/**
	 * Whether an action on the list has records to act on: the selected ones in select mode,
	 * else any.
	 */
	public boolean hasRecordsForAction() throws MXException, RemoteException
	{
		if (getTableStateFlags().isFlagSet(TABLE_SELECT_MODE))
		{
			return !getSelection().isEmpty();
		}
		return count() > 0;
	}

	/**
	 * Whether records of the app are locked while edited (the app's MAXAPPS lock setting).
	 */
	public boolean isAppLockEnabled()
	{
		return false;
	}
}
