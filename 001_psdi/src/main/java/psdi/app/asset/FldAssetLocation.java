package psdi.app.asset;

import psdi.app.location.FldLocation;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * The location of an asset: a location of its site.
 */
public class FldAssetLocation extends FldLocation
{
    /**
     * Every check comes from FldLocation.
     */
    public FldAssetLocation(MboValue mbv) throws MXException
    {
        super(mbv);
    }
}
