package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A feature of a linear asset (an ASSETFEATURE row).
 */
public class AssetFeature extends Mbo
{
    /**
     * Made for each ASSETFEATURE row, and adds nothing to Mbo.
     */
    public AssetFeature(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
