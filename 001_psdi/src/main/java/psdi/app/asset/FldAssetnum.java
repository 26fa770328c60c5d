package psdi.app.asset;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * An asset of the record's site.
 */
public class FldAssetnum extends MAXTableDomain
{
    public FldAssetnum(MboValue mbv) throws MXException
    {
        super(mbv);
        setRelationship("ASSET", "assetnum = :" + mbv.getAttributeName() + " and siteid = :siteid");
        setErrorMessage("asset", "InvalidAsset");
    }
}
