package psdi.app.appsetup;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A label of a control of an app's presentation.
 */
public class MaxLabels extends Mbo implements MaxLabelsRemote
{
	/**
	 * Made by MaxLabelsSet for each row of its set.
	 */
	public MaxLabels(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
