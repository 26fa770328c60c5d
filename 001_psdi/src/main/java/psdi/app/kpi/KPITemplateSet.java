/*
 * Set of KPI templates, each built as a KPITemplate so that its SELECT statement can be run once
 * as a check.
 */
package psdi.app.kpi;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The KPI templates (KPITEMPLATE rows).
 */
public class KPITemplateSet extends MboSet
{
    public KPITemplateSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new KPITemplate(ms);
    }
}
