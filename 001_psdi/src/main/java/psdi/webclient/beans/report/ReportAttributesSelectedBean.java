package psdi.webclient.beans.report;

import java.rmi.RemoteException;

import psdi.app.report.ReportAdHocRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The report's columns (Create Report dialog).
 */
public class ReportAttributesSelectedBean extends DataBean
{
	/**
	 * Takes the field out of the report's columns.
	 */
	public void removeAttribute(MboRemote attribute) throws MXException, RemoteException
	{
		((ReportAdHocRemote) parent.getMbo()).toggleAttribute(attribute, false);
		// Both tables are refreshed, as when a field is added in ReportAttributesAvailableBean.
		parent.refreshTable();
		refreshTable();
	}
}
