package psdi.app.measurement;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A measurement of a measure point.
 */
public class Measurement extends Mbo
{
    public Measurement(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Once a deleted measurement's row is gone, its point's meter takes the last reading of the
     * measurements left (MeasurePoint.updateMeterOnMeasureDeletion).
     */
    protected void saveRow() throws MXException, RemoteException
    {
        // The row is saved first so the deleted measurement is gone before the meter reads the
        // measurements left. In the other order it would still count.
        super.saveRow();
        if (!toBeDeleted())
            return;
        // Uses the owner when the measurement is opened from its point, else the MEASUREPOINT
        // relationship. With no point, no meter is updated.
        MboRemote point = getOwner() instanceof MeasurePoint ? getOwner() : getMboSet("MEASUREPOINT").getMbo(0);
        if (point != null)
            ((MeasurePoint) point).updateMeterOnMeasureDeletion();
    }
}
