package psdi.webclient.beans.invusage;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * The Change Status dialog of an inventory usage (INVUSECHANGESTATUS): its OK with SHIPPED opens
 * the split of the usage's lines (SPLITUSAGEQTY, over the usage), as the dialog's Split Usage
 * Quantity does, whose OK leads to the shipment (whose OK closes this dialog too); another status
 * is saved, and the List shows it.
 */
public class InvUseChangeStatusBean extends DataBean
{
	public int execute() throws MXException, RemoteException
	{
		MboRemote change = getMbo();
		// The status is compared by its internal value, so any INVUSESTATUS synonym of SHIPPED
		// opens the split dialog instead, and nothing is saved here.
		if (change != null && "SHIPPED".equals(MXServer.getMXServer().getMaximoDD().getTranslator()
				.toInternalString("INVUSESTATUS", change.getString("status"), change)))
			return clientSession.handleEvent(new WebClientEvent("SPLITUSAGEQTY", app.getId(), null, clientSession));
		int ret = super.execute();
		// the list the usage was opened from reads it again
		app.getAppBean().fireStructureChangedEvent();
		return ret;
	}

	/**
	 * Saved by the shipment dialog's OK (SHIPPED), this dialog, left open under it, closes after it;
	 * saved by the split dialog's OK (another status), so does the split dialog, and the usage shows.
	 */
	public void save() throws MXException
	{
		super.save();
		// A save from the split dialog's OK closes that dialog.
		if ("SPLITUSAGEQTY".equalsIgnoreCase(app.getCurrentPageId()))
			clientSession.queueEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
		// When the save comes from a page other than this dialog, this dialog is still open
		// beneath it and is closed too.
		if (!getId().equalsIgnoreCase(app.getCurrentPageId()))
			clientSession.queueEvent(new WebClientEvent("dialogclose", getId(), null, clientSession));
	}
}
