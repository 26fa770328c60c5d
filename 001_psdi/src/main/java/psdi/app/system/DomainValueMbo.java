package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A value of a domain: the base of the ALN, numeric and synonym value rows.
 */
public class DomainValueMbo extends Mbo
{
    public DomainValueMbo(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
