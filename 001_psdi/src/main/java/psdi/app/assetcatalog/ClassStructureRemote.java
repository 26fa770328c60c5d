package psdi.app.assetcatalog;

import psdi.mbo.MboRemote;

public interface ClassStructureRemote extends MboRemote
{
}
