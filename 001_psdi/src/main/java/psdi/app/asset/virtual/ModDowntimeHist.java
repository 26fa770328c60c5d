/*
 * Holds one asset downtime period in memory and links it to the two asset status rows that begin
 * and end it. The setters for those rows copy their change dates, code and downtime hours into
 * this record's fields with no access checks, validation or actions. The user then edits those
 * fields. writeChangesToAssetStatus copies them back, or deletes both rows when this record is
 * marked for deletion. A status row never set stays null and is skipped when writing back. The
 * readonly methods lock a date so that end of the period cannot be moved.
 */
package psdi.app.asset.virtual;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.util.MXException;

/**
 * One downtime period of an asset being edited (MODDOWNTIMEHIST): the asset status row it starts
 * with (down) and the one it ends with (up again), their dates, the downtime code and hours.
 */
public class ModDowntimeHist extends NonPersistentMbo implements ModDowntimeHistRemote
{
    /**
     * Values are copied both ways with these flags, so a copy skips the access checks, validation
     * and field actions that a user's edit would run.
     */
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    private AssetRemote asset = null;
    private MboRemote startAssetStatus = null;
    private MboRemote endAssetStatus = null;

    public ModDowntimeHist(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    public AssetRemote getAssetMbo()
    {
        return asset;
    }

    public void setAssetMbo(AssetRemote asset)
    {
        this.asset = asset;
    }

    public MboRemote getStartAssetStatus()
    {
        return startAssetStatus;
    }

    public MboRemote getEndAssetStatus()
    {
        return endAssetStatus;
    }

    /**
     * Takes the start date and code from the row where the asset went down. The status must not be
     * null, because it is read at once.
     */
    public void setStartAssetStatus(MboRemote status) throws MXException, RemoteException
    {
        startAssetStatus = status;
        setValue("startdate", status.getDate("changedate"), QUIET);
        setValue("code", status.getString("code"), QUIET);
    }

    /**
     * Supplies the end date and downtime hours. This row's own code is not read here, but writing
     * back gives it this record's code.
     */
    public void setEndAssetStatus(MboRemote status) throws MXException, RemoteException
    {
        endAssetStatus = status;
        setValue("enddate", status.getDate("changedate"), QUIET);
        setValue("downtime", status.getDouble("downtime"), QUIET);
    }

    public void makeStartAssetStatusReadonly()
    {
        setFieldFlag("startdate", READONLY, true);
    }

    public void makeEndAssetStatusReadonly()
    {
        setFieldFlag("enddate", READONLY, true);
    }

    /**
     * Puts the period back on the asset status rows: deleted with it, or given its dates, code
     * and hours.
     */
    public void writeChangesToAssetStatus() throws MXException, RemoteException
    {
        // A period marked for deletion deletes both of its status rows; a row never set is
        // skipped.
        if (toBeDeleted())
        {
            if (startAssetStatus != null)
                startAssetStatus.delete(NOACCESSCHECK);
            if (endAssetStatus != null)
                endAssetStatus.delete(NOACCESSCHECK);
            return;
        }
        if (startAssetStatus != null)
        {
            startAssetStatus.setValue("changedate", getDate("startdate"), QUIET);
            startAssetStatus.setValue("code", getString("code"), QUIET);
        }
        // The end row gets the same code as the start row, so both rows of the period carry one
        // downtime code.
        if (endAssetStatus != null)
        {
            endAssetStatus.setValue("changedate", getDate("enddate"), QUIET);
            endAssetStatus.setValue("code", getString("code"), QUIET);
            endAssetStatus.setValue("downtime", getDouble("downtime"), QUIET);
        }
    }
}
