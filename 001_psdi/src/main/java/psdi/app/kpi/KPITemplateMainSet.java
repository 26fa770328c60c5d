/*
 * Set of KPITEMPLATEMAIN rows, each built as a KPITemplateMain so that it can build its query from
 * the template and run it once as a check.
 */
package psdi.app.kpi;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The KPIs of KPI templates (KPITEMPLATEMAIN rows).
 */
public class KPITemplateMainSet extends MboSet
{
    public KPITemplateMainSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new KPITemplateMain(ms);
    }
}
