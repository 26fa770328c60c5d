/*
 * Builds each security-group row that this set fetches or adds as a MaxGroup object rather than a
 * plain Mbo.
 */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The security groups (MAXGROUP rows).
 */
public class MaxGroupSet extends MboSet
{
    public MaxGroupSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new MaxGroup(ms);
    }
}
