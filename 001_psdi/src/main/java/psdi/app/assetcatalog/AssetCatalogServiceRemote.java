package psdi.app.assetcatalog;

import psdi.server.AppServiceRemote;

public interface AssetCatalogServiceRemote extends AppServiceRemote
{
}
