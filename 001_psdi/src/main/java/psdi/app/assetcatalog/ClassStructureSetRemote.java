/*
 * Remote view of a set of class structures: a caller can set the originating object, either as a
 * record or by object name, read a use-with SQL string and mark the set as a lookup.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface ClassStructureSetRemote extends MboSetRemote
{
    public void setOriginatingObject(MboRemote mbo) throws MXException, RemoteException;

    public void setOriginatingObject(String objectName) throws MXException, RemoteException;

    public String getUseWithSql() throws MXException, RemoteException;

    public void setIsLookup(boolean lookup) throws MXException, RemoteException;
}
