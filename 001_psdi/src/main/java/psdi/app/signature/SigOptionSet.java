/*
 * Makes the rows of this set into application options: getMboInstance hands back a new SigOption
 * bound to the given set, so group-grant handling applies to every row.
 */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The options of applications (SIGOPTION rows).
 */
public class SigOptionSet extends MboSet
{
    public SigOptionSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new SigOption(ms);
    }
}
