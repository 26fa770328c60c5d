package psdi.webclient.beans.report;

import java.rmi.RemoteException;

import psdi.app.report.ReportAdHocRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The fields that a calculation of the report may use (Create Report dialog, calculations).
 */
public class ReportAttributesAvailableCalcBean extends DataBean
{
	/**
	 * The attributes offered are those the report (the dialog's record) gives.
	 */
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		// Taken from the report whenever the bean asks for its set.
		return ((ReportAdHocRemote) parent.getMbo()).getAvailableAttributesSetCalc();
	}

	/**
	 * Adds the field to the calculation being written.
	 */
	public void addAttributeCalc(MboRemote attribute) throws MXException, RemoteException
	{
		((ReportAdHocRemote) parent.getMbo()).addAttrToExpr(attribute, true);
		// Only the report's table is refreshed; this list is left as it was.
		parent.refreshTable();
	}
}
