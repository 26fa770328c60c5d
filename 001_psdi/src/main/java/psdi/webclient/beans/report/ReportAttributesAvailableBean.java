package psdi.webclient.beans.report;

import java.rmi.RemoteException;

import psdi.app.report.ReportAdHocRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The fields of the report's object that may be added as columns (Create Report dialog).
 */
public class ReportAttributesAvailableBean extends DataBean
{
	/**
	 * The attributes offered are those the report (the dialog's record) gives.
	 */
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		// Taken from the report whenever the bean asks for its set.
		return ((ReportAdHocRemote) parent.getMbo()).getAvailableAttributesSet();
	}

	/**
	 * Adds the field to the report's columns.
	 */
	public void addAttribute(MboRemote attribute) throws MXException, RemoteException
	{
		((ReportAdHocRemote) parent.getMbo()).toggleAttribute(attribute, true);
		// Both tables are refreshed, so the report's columns and this list each show the change.
		parent.refreshTable();
		refreshTable();
	}
}
