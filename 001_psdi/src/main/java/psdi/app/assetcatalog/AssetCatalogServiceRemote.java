package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.server.AppServiceRemote;
import psdi.util.MXException;

public interface AssetCatalogServiceRemote extends AppServiceRemote
{
    public void clearAssetAttrHash() throws MXException, RemoteException;
}
