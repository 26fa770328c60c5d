package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class AssetAttribute extends Mbo implements AssetAttributeRemote
{
    public AssetAttribute(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The attribute's data type (ALN, NUMERIC, TABLE, DATE...) as the DATATYPE domain's internal value.
     */
    public String getInternalDataType() throws MXException, RemoteException
    {
        // The stored value is translated to its internal DATATYPE value, so callers can compare it
        // with the fixed type names.
        return getTranslator().toInternalString("DATATYPE", getString("datatype"));
    }
}
