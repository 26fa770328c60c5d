package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A failure class, problem, cause or remedy reported on a work order (FAILUREREPORT), for its
 * asset.
 */
public class FailureReport extends Mbo
{
    /**
     * It adds nothing to Mbo. Its rows come from FailureReportSet.
     */
    public FailureReport(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
