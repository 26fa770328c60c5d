package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The Assign Labor dialog of an assignment: its record holds the criteria (ASSIGNLABOR), its
 * child bean lists the labor that meets them; choosing a labor assigns it and closes the dialog.
 */
public class AssignLaborBean extends DataBean
{
	/**
	 * The labor chosen in the list becomes the assignment's labor.
	 */
	public int selectrecord(MboRemote labor) throws MXException, RemoteException
	{
		MboRemote criteria = getMbo();
		// The criteria record's owner is the assignment. Without criteria or a labor nothing is
		// set, yet dialogok still runs.
		MboRemote assignment = criteria == null ? null : criteria.getOwner();
		if (assignment != null && labor != null)
		{
			assignment.setValue("laborcode", labor.getString("laborcode"));
		}
		return dialogok();
	}
}
