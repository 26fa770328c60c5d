package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A user (a MAXUSER row).
 */
public interface MaxUserRemote extends MboRemote
{
    /**
     * True when the user's status is DELETED.
     */
    public boolean isDeleted() throws MXException, RemoteException;

    /**
     * Adds a person with the given id to the person set, for a user whose person does not exist
     * yet.
     */
    public MboRemote createPersonMbo(String personId, MboSetRemote personSet, boolean copyUser) throws MXException, RemoteException;
}
