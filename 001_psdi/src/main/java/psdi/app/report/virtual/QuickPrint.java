package psdi.app.report.virtual;

import java.rmi.RemoteException;

import psdi.mbo.NonPersistentMbo;
import psdi.mbo.MboSet;

/**
 * A quick-print toolbar entry of a report.
 */
public class QuickPrint extends NonPersistentMbo
{
    /**
     * Built on a non-persistent set, so these entries are never saved as table rows.
     */
    public QuickPrint(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
