/*
 * Set of asset attribute records, with each loaded or added row created as an AssetAttribute.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The attributes of specifications (ASSETATTRIBUTE).
 */
public class AssetAttributeSet extends MboSet
{
    public AssetAttributeSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Every record of this set is built here.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new AssetAttribute(ms);
    }
}
