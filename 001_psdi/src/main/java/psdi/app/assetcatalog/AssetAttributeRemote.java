package psdi.app.assetcatalog;

import psdi.mbo.MboRemote;

public interface AssetAttributeRemote extends MboRemote
{
}
