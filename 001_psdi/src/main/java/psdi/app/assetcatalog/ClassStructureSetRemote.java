package psdi.app.assetcatalog;

import psdi.mbo.MboSetRemote;

public interface ClassStructureSetRemote extends MboSetRemote
{
}
