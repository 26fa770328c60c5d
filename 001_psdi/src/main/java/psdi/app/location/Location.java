package psdi.app.location;

import java.rmi.RemoteException;

import psdi.app.common.AncMbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXException;

/**
 * A location of a site (LOCATIONS): operating places, storerooms and the like (TYPE, domain
 * LOCTYPE), with a status (LOCASSETSTATUS). Storerooms keep their hierarchy (STOREROOMPARENT) in
 * ancestor records.
 */
public class Location extends StatefulMbo implements LocationRemote, AncMbo
{
    private boolean clearDupSeqNumsOnMeterGroupChange = false;

    public Location(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected StatusHandler getStatusHandler()
    {
        return new StatusHandler(this);
    }

    protected MboSetRemote getStatusHistory() throws MXException, RemoteException
    {
        return null;
    }

    public String getStatusListName()
    {
        return "LOCASSETSTATUS";
    }

    /**
     * True for a storeroom.
     */
    public boolean isStore() throws MXException, RemoteException
    {
        return !isNull("type") && getTranslator().toInternalString("LOCTYPE", getString("type"), this).equals("STOREROOM");
    }

    /**
     * The asset at the location when there is exactly one, else null.
     */
    public String getAssetForLocation() throws MXException, RemoteException
    {
        MboSetRemote assets = getMboSet("$ASSETATLOC", "ASSET", "location = :location and siteid = :siteid");
        MboRemote asset = assets.getMbo(0);
        return asset == null || assets.getMbo(1) != null ? null : asset.getString("assetnum");
    }

    /**
     * Whether meter sequence numbers doubled by a meter group change are cleared rather than
     * questioned.
     */
    public boolean getClearDupSeqNumsOnMeterGroupChange()
    {
        return clearDupSeqNumsOnMeterGroupChange;
    }
}
