package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A set of business objects that live only in memory (dialogs, wizards).
 */
public interface NonPersistentMboSetRemote extends MboSetRemote
{
    /**
     * Adds the set's one object if it has none, and returns it.
     */
    public MboRemote setup() throws MXException, RemoteException;

    public void execute() throws MXException, RemoteException;
}
