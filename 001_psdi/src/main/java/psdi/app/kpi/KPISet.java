/*
 * Set of KPIMAIN rows, each built as a KPI so that it can compute its value, record history and
 * supply graph data.
 */
package psdi.app.kpi;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The KPIs (KPIMAIN rows).
 */
public class KPISet extends MboSet
{
    public KPISet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new KPI(ms);
    }
}
