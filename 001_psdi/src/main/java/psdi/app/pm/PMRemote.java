/*
 * Remote calls on a PM: a status change that can roll down to child PMs, a list selection flag,
 * work order generation and storing forecast resources.
 */
package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

public interface PMRemote extends StatefulMboRemote
{
    public void changeStatus(String status, boolean rollToAllChildren) throws MXException, RemoteException;

    public boolean isListSelected() throws RemoteException;

    public void setListSelected(boolean listSelected) throws RemoteException;

    /**
     * A priority of -1 keeps the PM's own priority; the answer holds the work order number, then
     * its id as a Long.
     */
    public Object[] getGeneratedWonumAndWorkOrderId(int priority) throws MXException, RemoteException;

    public void storeResourceDataForForecast() throws MXException, RemoteException;
}
