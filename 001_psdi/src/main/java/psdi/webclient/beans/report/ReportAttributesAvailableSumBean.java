package psdi.webclient.beans.report;

import java.rmi.RemoteException;

import psdi.app.report.ReportAdHocRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The fields that a summary of the report may total (Create Report dialog, summaries).
 */
public class ReportAttributesAvailableSumBean extends DataBean
{
	/**
	 * Makes the field the one the summary being written totals.
	 */
	public void addAttributeSum(MboRemote attribute) throws MXException, RemoteException
	{
		((ReportAdHocRemote) parent.getMbo()).addAttrToSum(attribute);
		// Only the report's table is refreshed; this list is left as it was.
		parent.refreshTable();
	}
}
