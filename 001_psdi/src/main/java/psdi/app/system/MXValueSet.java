/*
 * Makes each row of a synonym value set an MXValue object. The set keeps the behavior of
 * DomainValueMboSet, which adds nothing beyond MboSet.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The values of synonym domains (SYNONYMDOMAIN rows).
 */
public class MXValueSet extends DomainValueMboSet
{
    public MXValueSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new MXValue(ms);
    }
}
