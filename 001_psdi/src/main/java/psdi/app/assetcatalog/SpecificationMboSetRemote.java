package psdi.app.assetcatalog;

import psdi.mbo.MboSetRemote;

public interface SpecificationMboSetRemote extends MboSetRemote
{
}
