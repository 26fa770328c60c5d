/*
 * Copies an item's identity and location from a source record onto this status record. For
 * ISSUECURRENTITEM and ISSUEITEMTOASSET sources the location comes from storeloc. For other
 * sources it comes from location. The site comes from siteid for INVENTORY and those two issue
 * sources, and from storelocsiteid for any other source. A null source leaves the record
 * unchanged.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class WOMATStatusSync extends Mbo implements WOMATStatusSyncRemote
{

    public WOMATStatusSync(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    public void updateMbo(MboRemote mbo)
        throws MXException, RemoteException
    {
        if (mbo == null)
            return;
        setValue("itemnum", mbo.getString("itemnum"), NOACCESSCHECK);
        if ((mbo.isBasedOn("ISSUECURRENTITEM")) || (mbo.isBasedOn("ISSUEITEMTOASSET")))
        {
            setValue("location", mbo.getString("storeloc"), NOACCESSCHECK);
        } else
        {
            setValue("location", mbo.getString("location"), NOACCESSCHECK);
        }
        if (mbo.isBasedOn("INVENTORY") || mbo.isBasedOn("ISSUECURRENTITEM") || mbo.isBasedOn("ISSUEITEMTOASSET"))
        {
            setValue("siteid", mbo.getString("siteid"), NOACCESSCHECK);
        } else
        {
            setValue("siteid", mbo.getString("storelocsiteid"), NOACCESSCHECK);
        }
        setValue("itemsetid", mbo.getString("itemsetid"), NOACCESSCHECK);
        setValue("orgid", mbo.getString("orgid"), NOACCESSCHECK);
    }
}
