package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.server.AppService;
import psdi.server.MXServer;

public class AssetCatalogService extends AppService implements AssetCatalogServiceRemote
{
    public AssetCatalogService() throws RemoteException
    {
        super();
    }

    public AssetCatalogService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }
}
