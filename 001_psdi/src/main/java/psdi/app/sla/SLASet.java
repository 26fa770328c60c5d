/*
 * Makes each row of an SLA set an SLA object, the type SLAStatusHandler casts to when it calls
 * statusValidate.
 */
package psdi.app.sla;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Service level agreements (the SLA object).
 */
public class SLASet extends MboSet
{
    public SLASet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new SLA(ms);
    }
}
