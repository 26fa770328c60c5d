/*
 * Remote tool line that can lock the fields it copies from its labor line.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface JobToolRemote extends MboRemote
{
    public void checkReadOnly() throws MXException, RemoteException;
}
