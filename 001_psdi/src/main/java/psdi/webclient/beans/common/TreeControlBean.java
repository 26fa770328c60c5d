package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * The bean of a tree control: its nodes are the records of the bean's set, each named by its
 * unique id.
 */
public class TreeControlBean extends DataBean
{
	/**
	 * A node was chosen: the record of the unique id the event carries becomes the current one
	 * (a row that the event names, as a table sends it, is taken as a table's choice).
	 */
	public int selectrecord() throws MXException, RemoteException
	{
		WebClientEvent event = sessionContext.getCurrentEvent();
		String uniqueId = event.getValueString();
		// A row number (0 or more), or an empty value, means the choice came from a table and goes
		// to DataBean.
		if (event.getRow() >= 0 || uniqueId == null || uniqueId.length() == 0)
			return super.selectrecord();
		// Spaces around the id are trimmed; an id that is not a number throws
		// NumberFormatException.
		getMboForUniqueId(Long.parseLong(uniqueId.trim()));
		return EVENT_HANDLED;
	}
}
