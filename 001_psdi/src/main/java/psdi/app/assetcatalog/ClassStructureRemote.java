/*
 * Remote interface of a class structure: its generated description, which may be null, and its
 * use-with record for an object name.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface ClassStructureRemote extends MboRemote
{
    public String genClassstructureDesc() throws MXException, RemoteException;

    public MboRemote getUseWith(String objectName) throws MXException, RemoteException;
}
