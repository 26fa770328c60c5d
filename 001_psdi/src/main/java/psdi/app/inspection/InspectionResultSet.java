/*
 * A set of INSPECTIONRESULT records; getMboInstance is called for each record the set builds, so
 * every member is an InspectionResult.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Inspection results (the INSPECTIONRESULT object).
 */
public class InspectionResultSet extends MboSet
{
    public InspectionResultSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new InspectionResult(ms);
    }
}
