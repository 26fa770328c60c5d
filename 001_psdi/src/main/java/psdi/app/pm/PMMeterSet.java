/*
 * Set of PM meter rows; getMboInstance makes each row a PMMeter, which works out its units to go
 * from the owning PM's asset or location meter.
 */
package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The meters of a PM.
 */
public class PMMeterSet extends MboSet
{
    public PMMeterSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new PMMeter(ms);
    }
}
