package psdi.app.measurement;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The measure points of a where clause.
 */
public class MeasurePointSet extends MboSet implements MeasurePointSetRemote
{
    public MeasurePointSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new MeasurePoint(ms);
    }

    /**
     * Generates the work of each selected measure point; a point that fails leaves a warning on
     * this set. Saves the set afterwards when asked to.
     */
    public void generateWorkOrdersForSet(Date effectiveDate, String memo, boolean actionsAsCriteria, boolean save)
        throws MXException, RemoteException
    {
        // Points run in selection order. An exception that reaches this loop stops the remaining
        // points and the save.
        for (MboRemote point : getSelection())
            ((MeasurePoint) point).generateWorkOrder(effectiveDate, memo, actionsAsCriteria);
        // Without save, the generated work stays unsaved in the set for the caller.
        if (save)
            save();
    }
}
