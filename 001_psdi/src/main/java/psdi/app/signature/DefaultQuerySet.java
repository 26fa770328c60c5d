/*
 * Builds each row of this set as a plain Mbo, so default-query rows get only the generic field
 * access and save behaviour of Mbo.
 */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The users' default queries (DEFAULTQUERY rows).
 */
public class DefaultQuerySet extends MboSet
{
    public DefaultQuerySet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Mbo(ms);
    }
}
