package psdi.app.asset.virtual;

import java.rmi.RemoteException;

import psdi.app.asset.Asset;
import psdi.app.workorder.WO;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.util.MXException;

/**
 * A change of an asset's running state reported from a work order or from the asset
 * (DOWNTIMEREPORT): the date, the downtime code and whether the asset runs from then on. Saving
 * it records the change on the asset, once.
 */
public class DowntimeReport extends NonPersistentMbo
{
    /**
     * This is set before the downtime is recorded, so a later save of the same report records
     * nothing, even if the first recording failed.
     */
    private boolean recorded = false;

    public DowntimeReport(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The asset reported on: the owner, or the asset of the owning work order.
     */
    public MboRemote getAssetMbo() throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        // A null owner gives null, and an owner based on ASSET is itself the asset.
        if (owner == null || owner.isBasedOn("ASSET"))
            return owner;
        // Any other owner is taken as a work order, and its first ASSET row, or null, is the
        // asset.
        return owner.getMboSet("ASSET").getMbo(0);
    }

    protected void save() throws MXException, RemoteException
    {
        if (toBeDeleted() || recorded)
            return;
        recorded = true;
        Asset asset = (Asset) getAssetMbo();
        MboRemote owner = getOwner();
        // The work order is passed only when the report was made from one; from an asset it is
        // null.
        WO wo = owner instanceof WO ? (WO) owner : null;
        asset.reportDowntime(wo, getDate("statuschangedate"), null, 0, getString("statuschangecode"), getBoolean("operational"));
    }
}
