package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The failure class, problem, cause and remedy reported on a work order (FAILUREREPORT).
 */
public class FailureReportSet extends MboSet
{
    public FailureReportSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Every row of the set is a FailureReport.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new FailureReport(ms);
    }
}
