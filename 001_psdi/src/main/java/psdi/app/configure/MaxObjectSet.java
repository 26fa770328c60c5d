/*
 * Gives the data dictionary's object rows a set type that its remote interface exposes.
 */
package psdi.app.configure;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The objects of the data dictionary (MAXOBJECT rows).
 */
public class MaxObjectSet extends MboSet implements MaxObjectSetRemote
{
    public MaxObjectSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Rows are plain Mbo instances, so no subclass adds rules to them.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Mbo(ms);
    }
}
