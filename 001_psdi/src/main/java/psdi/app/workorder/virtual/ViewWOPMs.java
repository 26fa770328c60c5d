package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.app.common.virtual.ExtDrillDownRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.util.MXException;

/**
 * The row of the View Work Order PMs dialog (its related work is listed from WORKVIEW): it takes
 * the location, asset and site of the record it is opened on (an asset's location too; from the
 * drilldown, of the node it points at, such as a PM; a work order's configuration item).
 */
public class ViewWOPMs extends NonPersistentMbo
{
    public ViewWOPMs(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    public void add() throws MXException, RemoteException
    {
        super.add();
        MboRemote owner = getOwner();
        // From the drilldown, the values come from the node it points at, not from the drilldown
        // row.
        if (owner instanceof ExtDrillDownRemote)
            owner = ((ExtDrillDownRemote) owner).getPointedMbo();
        // With no owner or pointed record, the row stays blank.
        if (owner == null)
            return;
        // NOACCESSCHECK lets these fields be set even when they are read-only to the user.
        setValue("siteid", owner.getString("siteid"), NOACCESSCHECK);
        setValue("location", owner.getString("location"), NOACCESSCHECK);
        // Only ASSET and PM owners supply assetnum here; a location owner leaves it empty.
        if (owner.isBasedOn("ASSET") || owner.isBasedOn("PM"))
            setValue("assetnum", owner.getString("assetnum"), NOACCESSCHECK);
        if (owner.isBasedOn("WORKORDER"))
        {
            // the configuration item of the work order: the first its assets and locations name
            MboRemote ci = owner.getMboSet("$VIEWWOPMSCI", "MULTIASSETLOCCI",
                    "recordkey = :wonum and recordclass = :woclass and siteid = :siteid and cinum is not null").getMbo(0);
            // When no asset or location of the work order names a configuration item, cinum stays
            // null.
            if (ci != null)
                setValue("cinum", ci.getString("cinum"), NOACCESSCHECK);
        }
    }
}
