package psdi.app.appsetup;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The labels of the apps' presentations (the class MAXOBJECT names for MAXLABELS).
 */
public class MaxLabelsSet extends MboSet
{
	public MaxLabelsSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Every row of this set is made as a MaxLabels.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxLabels(ms);
	}
}
