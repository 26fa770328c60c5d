package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.app.meter.DeployedMeter;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A meter on an asset (ASSETMETER). Its readings roll down to the meters of the asset's
 * children: the readings inherited from one entered reading share its ROLLDOWNID.
 */
public class AssetMeter extends DeployedMeter implements AssetMeterRemote
{
    /**
     * The roll-down id of the reading being recorded, for the readings inherited from it.
     */
    public long rolldownid = 0;

    /**
     * The roll-down id an adjusted inherited reading had before it became its own.
     */
    public long rolldownidOriginal = 0;

    /**
     * Keyed by the roll-down id as a string. A later delta for the same id replaces the earlier
     * one.
     */
    private Map<String, String> adjustedDeltas = new HashMap<String, String>();

    public AssetMeter(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Remembers the adjusted delta of the readings of a roll-down id.
     */
    public void addAdjustedDeltaForRollDownId(String rolldownId, String delta)
    {
        adjustedDeltas.put(rolldownId, delta);
    }
}
