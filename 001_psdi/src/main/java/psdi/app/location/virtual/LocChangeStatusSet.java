package psdi.app.location.virtual;

import java.rmi.RemoteException;

import psdi.app.common.virtual.ChangeStatusSet;
import psdi.app.location.Location;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The change status dialog of locations (LOCCHANGESTATUS, opened by LocationAppBean.LOCSTATUS):
 * its row holds the new status, the memo and whether the locations under it and the assets at it
 * change too.
 */
public class LocChangeStatusSet extends ChangeStatusSet
{
    public LocChangeStatusSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
        setupOnFirstUse = true;
    }

    protected MboSetRemote getMboIntoSet(MboRemote mbo) throws MXException, RemoteException
    {
        MboSetRemote locations = getMboServer().getMboSet("LOCATIONS", getUserInfo());
        // Both keys are bound from the dialog's row, since the same location can exist at several
        // sites.
        locations.setWhere(new SqlFormat(mbo, "location = :location and siteid = :siteid").format());
        return locations;
    }

    /**
     * The status date is the server's current time. Both roll flags come from the dialog row.
     */
    protected void changeMboStatus(MboRemote mbo, MboRemote param) throws MXException, RemoteException
    {
        ((Location) mbo).changeStatus(param.getString("status"), MXServer.getMXServer().getDate(), param.getString("memo"),
                param.getBoolean("rolltoallchildren"), param.getBoolean("rolltoallassets"), false, false, false, false);
    }
}
