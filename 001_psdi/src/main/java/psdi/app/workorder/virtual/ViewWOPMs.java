package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.util.MXException;

/**
 * The row of the View Work Order PMs dialog (its related work is listed from WORKVIEW): it takes
 * the location, asset and site of the record it is opened on.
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
        if (owner == null)
            return;
        setValue("siteid", owner.getString("siteid"), NOACCESSCHECK);
        if (owner.isBasedOn("LOCATIONS"))
            setValue("location", owner.getString("location"), NOACCESSCHECK);
        else if (owner.isBasedOn("ASSET"))
            setValue("assetnum", owner.getString("assetnum"), NOACCESSCHECK);
    }
}
