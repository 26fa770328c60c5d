package psdi.app.kpi;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A KPI of a KPI template (a KPITEMPLATEMAIN row): its where clause (CLAUSE) on the template's
 * SELECT statement, its target and caution limits.
 */
public class KPITemplateMain extends Mbo
{
    public KPITemplateMain(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The query of the KPI generated from this row (the template's SELECT statement with this
     * row's where clause), run once to check it.
     */
    public String validateTemplate() throws MXException, RemoteException
    {
        MboRemote template = getMboSet("KPITEMPLATE").getMbo(0);
        String query = KPIUtil.buildQuery(template.getString("selectstmt"), getString("clause"));
        // The query runs before it is returned, so a refused query throws and is never returned.
        KPIUtil.evaluate(query, getMboServer(), getUserInfo());
        return query;
    }
}
