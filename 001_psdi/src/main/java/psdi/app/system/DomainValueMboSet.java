/*
 * Common base set for domain values; MXValueSet extends it for synonym values.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

/**
 * A set of domain values.
 */
public class DomainValueMboSet extends MboSet
{
    public DomainValueMboSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }
}
