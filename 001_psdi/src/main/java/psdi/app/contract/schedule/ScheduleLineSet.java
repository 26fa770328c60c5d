/*
 * Builds each row as a ScheduleLine, so every line of the set can reach the invoice lines already
 * raised against it.
 */
package psdi.app.contract.schedule;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class ScheduleLineSet extends MboSet
{
	public ScheduleLineSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new ScheduleLine(ms);
	}
}
