package psdi.webclient.beans.report;

import java.rmi.RemoteException;

import psdi.app.report.ReportAdHocRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The fields that a calculation of the report may use (Create Report dialog, calculations).
 */
public class ReportAttributesAvailableCalcBean extends DataBean
{
	/**
	 * Adds the field to the calculation being written.
	 */
	public void addAttributeCalc(MboRemote attribute) throws MXException, RemoteException
	{
		((ReportAdHocRemote) parent.getMbo()).addAttrToExpr(attribute, true);
		parent.refreshTable();
	}
}
