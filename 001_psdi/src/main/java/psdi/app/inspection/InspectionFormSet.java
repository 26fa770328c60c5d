/*
 * A set of INSPECTIONFORM records; getMboInstance, called for each record the set builds, makes
 * each one an InspectionForm.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Inspection forms (the INSPECTIONFORM object).
 */
public class InspectionFormSet extends MboSet
{
    public InspectionFormSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new InspectionForm(ms);
    }
}
