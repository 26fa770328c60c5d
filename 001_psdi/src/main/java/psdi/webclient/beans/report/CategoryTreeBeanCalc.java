package psdi.webclient.beans.report;

import java.rmi.RemoteException;

import psdi.app.report.ReportAdHocRemote;
import psdi.util.MXException;

/**
 * The tree of objects whose fields a calculation may use (Create Report dialog, calculations).
 */
public class CategoryTreeBeanCalc extends CategoryTreeBean
{
	/**
	 * The object chosen in the tree for the calculation.
	 */
	public String getobjectname() throws MXException, RemoteException
	{
		// The dialog's record (the parent bean's) is the ad hoc report, and the calculation's
		// choice in the tree is kept there.
		ReportAdHocRemote report = (ReportAdHocRemote) parent.getMbo();
		return report.getObjectName(report.getSelectedObjectIDCalc());
	}

	/**
	 * The id of the tree node chosen for the calculation.
	 */
	public String getCurrentTargetId() throws MXException, RemoteException
	{
		// As text, the form the page reads it in.
		return String.valueOf(((ReportAdHocRemote) parent.getMbo()).getSelectedObjectIDCalc());
	}
}
