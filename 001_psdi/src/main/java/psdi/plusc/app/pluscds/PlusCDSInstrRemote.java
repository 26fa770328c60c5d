package psdi.plusc.app.pluscds;

import psdi.mbo.MboRemote;

public interface PlusCDSInstrRemote extends MboRemote
{
}
