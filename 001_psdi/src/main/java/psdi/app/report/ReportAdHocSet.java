package psdi.app.report;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The ad hoc reports (REPORTADHOC rows) that users build in the Create Report dialog.
 */
public class ReportAdHocSet extends MboSet
{
    public ReportAdHocSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Each row this set fetches or adds is built as a ReportAdHoc, so REPORTADHOC rows get that
     * class's behavior.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new ReportAdHoc(ms);
    }
}
