/*
 * Holds the extra assets, locations and configuration items of a record. Every row is built as a
 * MultiAssetLocCI, so callers may cast rows to reach its linear-asset helpers.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The assets, locations and configuration items of a record (MULTIASSETLOCCI).
 */
public class MultiAssetLocCISet extends MboSet implements MultiAssetLocCISetRemote
{
    public MultiAssetLocCISet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new MultiAssetLocCI(ms);
    }
}
