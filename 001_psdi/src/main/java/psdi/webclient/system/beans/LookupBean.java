package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The bean of a lookup: the records a field's value may be taken from (the set the event that
 * opened the lookup carries, else the field's list). Choosing one sets it into the field of the
 * parent bean's record.
 */
public class LookupBean extends ResultsBean
{
	@Override
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		// The set carried by the event that opened the lookup takes precedence over the field's
		// own list.
		if (creatingEvent != null && creatingEvent.getValue() instanceof MboSetRemote)
		{
			return (MboSetRemote) creatingEvent.getValue();
		}
		if (parent != null && parent.getReturnAttribute() != null)
		{
			return parent.getList(parent.getReturnAttribute());
		}
		return super.getMboSetRemote();
	}

	@Override
	public int selectrecord() throws MXException
	{
		try
		{
			// a lookup bean showing an app's list (no field to return to) opens the record
			if (parent == null || parent.getReturnAttribute() == null)
			{
				return super.selectrecord();
			}
			int row = getRowIndexFromEvent(clientSession.getCurrentEvent());
			// When the event names no row but carries a value, that value is read as the row
			// index. A value that is not a whole number throws NumberFormatException.
			if (clientSession.getCurrentEvent().getRow() < 0 && clientSession.getCurrentEvent().getValueString() != null)
			{
				row = Integer.parseInt(clientSession.getCurrentEvent().getValueString());
			}
			MboRemote chosen = getMbo(row);
			// A row with no record sets nothing, but the lookup still closes.
			if (chosen != null && parent != null)
			{
				parent.setValue(parent.getReturnAttribute(), chosen);
			}
			return lucontinue();
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * Closing the lookup chooses nothing.
	 */
	@Override
	public int cancelDialog() throws MXException
	{
		return EVENT_HANDLED;
	}

	/**
	 * Closes the lookup.
	 */
	public int lucontinue() throws MXException
	{
		app.popPage(clientSession.getCurrentPage());
		return EVENT_HANDLED;
	}
}
