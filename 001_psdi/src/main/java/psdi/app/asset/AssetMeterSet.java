/*
 * Set of asset meters whose getMboInstance makes every row an AssetMeter, so each row carries the
 * roll-down state used for inherited readings.
 */
package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The meters of an asset.
 */
public class AssetMeterSet extends MboSet
{
    public AssetMeterSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new AssetMeter(ms);
    }
}
