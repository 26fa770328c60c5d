/*
 * Remote job plan; componentAdded lets a new line mark the plan as changed.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMboRemote;

public interface JobPlanRemote extends StatefulMboRemote
{
    public void componentAdded() throws RemoteException;
}
