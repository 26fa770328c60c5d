package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * The list of an app (the table of its list tab): the app bean's records, filtered by the
 * query. Choosing a row opens its record: the app's records are then that record alone (the
 * app's beans read it as the first of the app's set), the list keeps its own, read again when
 * the app's are saved or reset, and shows the main tab. Querying the list makes its records the
 * app's again. A list of another object (its control's mboname) lists that object's records.
 */
public class ResultsBean extends DataBean
{
	/**
	 * The list's records while the app's set is a record opened from it; null while the app's
	 * records are the list's.
	 */
	private MboSetRemote list;

	@Override
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		// A list of another object reads its own set. Otherwise, while a record is opened, the
		// list reads the set it kept; else it reads the app's set.
		return mboName != null ? super.getMboSetRemote() : list != null ? list : app.getAppBean().getMboSet();
	}

	@Override
	public int selectrecord() throws MXException, RemoteException
	{
		// In select mode, or for another object's list, only the row's selection changes and
		// nothing opens.
		if (isTableStateFlagSet(TABLE_SELECT_MODE) || mboName != null)
		{
			// rows are being selected: the row's selection changes, the list stays
			return super.selectrecord();
		}
		// This must run first: it moves the list's current row, which open() reads.
		super.selectrecord();
		open();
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
			open();
		}
		return mbo;
	}

	/**
	 * The list's current record becomes the app's set, read alone by its unique id. While the
	 * app's records hold unsaved changes (or for a record not yet saved) it only becomes their
	 * current record, so that the changes stay to be saved.
	 */
	private void open() throws MXException, RemoteException
	{
		DataBean appBean = app.getAppBean();
		MboSetRemote records = getMboSet();
		MboRemote mbo = getMbo();
		// A new record, or one among unsaved changes, is not read alone. Replacing the app's set
		// would drop those changes.
		if (mbo == null || mbo.isNew() || appBean.toBeSaved())
		{
			if (list == null)
			{
				// While the records are shared, only the app's current row moves.
				appBean.setCurrentRow(getCurrentRow());
			}
			else if (mbo != null)
			{
				// A record is already opened alone, so the app bean finds the chosen one by its
				// unique id.
				appBean.getMboForUniqueId(mbo.getUniqueIDValue());
			}
			return;
		}
		// The list keeps the set that was the app's, so its rows survive when the app's set is
		// replaced below.
		list = records;
		MboSetRemote own = getMXSession().getMboSet(records.getName());
		own.setApp(app.getApp());
		// For a unique id of 1234, the where clause reads "<unique id name> = 1234".
		SqlFormat sqf = new SqlFormat(own.getUserInfo(), mbo.getUniqueIDName() + " = :1");
		sqf.setLong(1, mbo.getUniqueIDValue());
		own.setWhere(sqf.format());
		appBean.mboSetRemote = own;
		appBean.setCurrentRow(0);
		// As a listener, the list is read again through structureChangedEvent when the opened
		// record is saved or reset.
		appBean.addListener(this);
	}

	/**
	 * A record added to the app's records while they are the list's, now saved, becomes the
	 * record opened, as one chosen from the list.
	 */
	void openSaved() throws MXException, RemoteException
	{
		// This acts only while the list's records are the app's own set.
		if (list == null && mboName == null && getMboSet() == app.getAppBean().getMboSet())
		{
			setCurrentRow(app.getAppBean().getCurrentRow());
			open();
		}
	}

	/**
	 * The list's records are the app's again.
	 */
	private void share() throws MXException, RemoteException
	{
		if (list != null)
		{
			app.getAppBean().mboSetRemote = list;
			list = null;
		}
	}

	/**
	 * The list queried again: its records are the app's again, the app on the first.
	 */
	@Override
	public void reset() throws MXException
	{
		try
		{
			// Taken before share() clears the list, so the app goes to the first row only when a
			// record was opened.
			boolean opened = list != null;
			share();
			super.reset();
			if (opened)
			{
				app.getAppBean().setCurrentRow(0);
			}
		}
		catch (RemoteException e)
		{
			throw new psdi.util.MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * The app's records (the record opened) saved or read again: the list reads its records again.
	 */
	@Override
	public void structureChangedEvent(DataBean speaker)
	{
		if (speaker != app.getAppBean())
		{
			super.structureChangedEvent(speaker);
			return;
		}
		try
		{
			// Only a list without unsaved changes is read again.
			if (list != null && !list.toBeSaved())
			{
				list.reset();
			}
		}
		catch (Exception e)
		{
			// the list shows its rows as they were read
		}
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
			// This applies only to the app's own list whose records hold no unsaved changes.
			// Anything else, or a failure, falls through to the superclass.
			if (mboName == null && app.getAppBean() instanceof AppBean && !app.getAppBean().toBeSaved())
			{
				// The warnings are taken before REFRESH reads the records again.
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
		// The query is cleared before reset, so the list is read unfiltered.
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
		// Always false here.
		return false;
	}
}
