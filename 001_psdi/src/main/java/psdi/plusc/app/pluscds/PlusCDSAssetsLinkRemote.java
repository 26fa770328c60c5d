package psdi.plusc.app.pluscds;

import psdi.mbo.MboRemote;

public interface PlusCDSAssetsLinkRemote extends MboRemote
{
}
