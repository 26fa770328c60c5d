/*
 * Remote interface of an assignment; completing with save true also saves its set.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface AssignmentRemote extends MboRemote
{
    public void completeAssignment(boolean save) throws MXException, RemoteException;
}
