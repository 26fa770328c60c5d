package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

public class AssetCatalogService extends AppService implements AssetCatalogServiceRemote
{
    /** Internal data types of asset attributes, keyed by attribute, org and site. */
    private Hashtable<String, String> assetAttrHash = new Hashtable<String, String>();

    public AssetCatalogService() throws RemoteException
    {
        super();
    }

    public AssetCatalogService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    private static String attrKey(String assetAttrId, String orgID, String siteID)
    {
        return assetAttrId + "/" + orgID + "/" + siteID;
    }

    /**
     * The cached internal data type of an asset attribute in an org and site, or null.
     */
    public String getAttributeInternalType(String assetAttrId, String orgID, String siteID) throws MXException, RemoteException
    {
        return assetAttrHash.get(attrKey(assetAttrId, orgID, siteID));
    }

    public void setAttributeInternalTye(String assetAttrId, String orgID, String siteID, String internalType) throws MXException, RemoteException
    {
        if (internalType != null)
            assetAttrHash.put(attrKey(assetAttrId, orgID, siteID), internalType);
    }

    public void clearAssetAttrHash() throws MXException, RemoteException
    {
        assetAttrHash.clear();
    }
}
