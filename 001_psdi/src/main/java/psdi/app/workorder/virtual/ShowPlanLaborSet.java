package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The planned labor (WPLABOR) of a work order and its tasks, shown as one list.
 */
public class ShowPlanLaborSet extends ShowPlanMboSet
{
	public ShowPlanLaborSet(MboRemote owner) throws RemoteException
	{
		super(owner, "ShowPlanLabor", "WPLABOR");
	}

	/**
	 * Sets the hours of each planned labor line to the estimated duration of the work order or
	 * task it belongs to.
	 */
	public void updateHours() throws MXException, RemoteException
	{
		// laborhrs is the WPLABOR attribute that receives each line's duration; the tool set
		// passes toolhrs instead.
		setHoursToDuration("laborhrs");
	}
}
