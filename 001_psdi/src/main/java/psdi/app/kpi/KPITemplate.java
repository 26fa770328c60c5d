package psdi.app.kpi;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A KPI template (a KPITEMPLATE row): a SELECT statement (SELECTSTMT) shared by the KPIs it
 * generates, one for each of its KPITEMPLATEMAIN rows, which add their where clauses, targets and
 * limits. The generated KPIs are named TEMPLATENUM_MAINNUM and keep both numbers.
 */
public class KPITemplate extends Mbo
{
    public KPITemplate(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Runs the template's SELECT statement once; one that the database refuses is an error.
     */
    public void validateQuery() throws MXException, RemoteException
    {
        // The value is dropped; only whether the statement runs matters. It runs without any where
        // clause.
        KPIUtil.evaluate(getString("selectstmt"), getMboServer(), getUserInfo());
    }
}
