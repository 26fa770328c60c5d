package psdi.app.asset.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The downtime report being entered for an asset or a work order.
 */
public class DowntimeReportSet extends NonPersistentMboSet
{
    public DowntimeReportSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new DowntimeReport(ms);
    }

    /**
     * Records the report (its save), then drops it: the next report is a new one.
     */
    public void execute() throws MXException, RemoteException
    {
        super.execute();
        // Without the reset, the same report would stay in the set, and its next save would do
        // nothing because it is already recorded.
        reset();
    }
}
