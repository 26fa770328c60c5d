package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A set that tells its listeners of added, removed and modified objects.
 */
public interface MboSetListenable
{
    public void addListener(MboSetListener listener) throws MXException, RemoteException;

    public void removeListener(MboSetListener listener) throws MXException, RemoteException;

    /**
     * Modified objects reach listeners through this call; there is no matching report method for
     * adds or removes.
     */
    public void reportModifiedMbo(MboRemote mbo) throws MXException, RemoteException;
}
