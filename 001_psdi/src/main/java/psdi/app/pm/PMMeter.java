package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * A meter a PM generates work by (PMMETER): a work order is due every FREQUENCY units of the
 * meter of the PM's asset (or location) after the reading of the last work order generated.
 */
public class PMMeter extends Mbo
{
    public PMMeter(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The PM of the meter: its owner, else the PM of its number and site.
     */
    public MboRemote getOwningPm() throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        // A meter read under its PM uses that PM object as it stands in memory. Otherwise the PM
        // is fetched by number and site.
        if (owner != null && owner.isBasedOn("PM"))
            return owner;
        return getMboSet("$OWNINGPM", "PM", "pmnum = :pmnum and siteid = :siteid").getMbo(0);
    }

    /**
     * True when the PM generates from the target start and has a work order still open, so the
     * next work order is not reckoned from readings.
     */
    public boolean checkForUseTargetStartAndOpenWo() throws MXException, RemoteException
    {
        MboRemote pm = getOwningPm();
        if (pm == null || !pm.getBoolean("usetargetdate"))
            return false;
        // Any work order of the PM with historyflag 0 counts as open.
        return !getMboSet("$PMOPENWO", "WORKORDER", "pmnum = :pmnum and siteid = :siteid and historyflag = 0").isEmpty();
    }

    /**
     * The reading at which the next work order is due: the last one's plus the frequency.
     */
    public double getReadingAtNextWO() throws MXException, RemoteException
    {
        return getDouble("lastpmwogenread") + getDouble("frequency");
    }

    /**
     * The units left before the next work order: the reading it is due at less the meter's
     * current reading.
     */
    public double getUnitsToGoReading() throws MXException, RemoteException
    {
        // Last work order reading 1000, frequency 500 and current reading 1600 give -100, meaning
        // 100 units overdue.
        return getReadingAtNextWO() - getCurrentReading();
    }

    /**
     * The last reading of the meter on the PM's asset, else its location; 0 without one.
     */
    public double getCurrentReading() throws MXException, RemoteException
    {
        MboRemote pm = getOwningPm();
        if (pm == null)
            return 0;
        boolean onAsset = !pm.isNull("assetnum");
        // The asset's meter when the PM has an asset; otherwise the location's meter.
        String object = onAsset ? "ASSETMETER" : "LOCATIONMETER";
        SqlFormat sqf = new SqlFormat(this, (onAsset ? "assetnum" : "location") + " = :1 and siteid = :siteid and metername = :metername");
        sqf.setObject(1, object, onAsset ? "ASSETNUM" : "LOCATION", pm.getString(onAsset ? "assetnum" : "location"));
        MboRemote meter = getMboSet("$" + object, object, sqf.format()).getMbo(0);
        // No meter row, or no reading, counts as a reading of 0.
        return meter == null || meter.isNull("lastreading") ? 0 : meter.getDouble("lastreading");
    }
}
