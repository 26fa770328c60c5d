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
        this(mbv, null);
    }

    /**
     * An asset of the kind: ROTATING lists only the assets of an item.
     */
    public FldAssetnum(MboValue mbv, String kind) throws MXException
    {
        super(mbv);
        // Any kind other than ROTATING, including null, lists every asset.
        if ("ROTATING".equals(kind))
            setListCriteria("itemnum is not null");
        // Bound by the field's own attribute name, so the same class serves any field of the
        // record, within its site.
        setRelationship("ASSET", "assetnum = :" + mbv.getAttributeName() + " and siteid = :siteid");
        setErrorMessage("asset", "InvalidAsset");
    }
}
