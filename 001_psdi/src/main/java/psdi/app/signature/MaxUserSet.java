/*
 * Makes the rows of this set into users: getMboInstance hands back a new MaxUser bound to the set
 * it is given, so each row this set holds is a MaxUser.
 */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The users (MAXUSER rows).
 */
public class MaxUserSet extends MboSet
{
    public MaxUserSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new MaxUser(ms);
    }
}
