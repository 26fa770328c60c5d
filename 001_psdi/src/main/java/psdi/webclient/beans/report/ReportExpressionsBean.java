package psdi.webclient.beans.report;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The report's calculations (Create Report dialog); in edit mode the chosen one is being changed.
 */
public class ReportExpressionsBean extends DataBean
{
	private boolean editMode = false;

	public boolean isEditMode()
	{
		return editMode;
	}

	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
	}

	/**
	 * Writes the calculation being edited back to the chosen row and leaves edit mode.
	 */
	public void updateExpression(String expression, String description, String order, String dataType)
		throws MXException, RemoteException
	{
		// All four values are set before edit mode ends, so a value the record rejects throws and
		// leaves edit mode on.
		MboRemote calc = getMbo();
		calc.setValue("expression", expression);
		calc.setValue("description", description);
		calc.setValue("exporder", order);
		calc.setValue("datatype", dataType);
		editMode = false;
		refreshTable();
	}
}
