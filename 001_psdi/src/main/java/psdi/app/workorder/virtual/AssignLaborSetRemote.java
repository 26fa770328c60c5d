/*
 * Remote interface of a non-persistent set that gives its callers a further record set through
 * getLaborSet.
 */
package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

public interface AssignLaborSetRemote extends NonPersistentMboSetRemote
{
    public MboSetRemote getLaborSet() throws MXException, RemoteException;
}
