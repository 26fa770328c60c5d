package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The planned tool (WPTOOL) of a work order and its tasks, shown as one list.
 */
public class ShowPlanToolSet extends ShowPlanMboSet
{
	public ShowPlanToolSet(MboRemote owner) throws RemoteException
	{
		super(owner, "ShowPlanTool", "WPTOOL");
	}

	/**
	 * Sets the hours of each planned tool line to the estimated duration of the work order or
	 * task it belongs to.
	 */
	public void updateHours() throws MXException, RemoteException
	{
		// toolhrs is the WPTOOL attribute that receives the duration; only this name differs from
		// the labor set.
		setHoursToDuration("toolhrs");
	}
}
