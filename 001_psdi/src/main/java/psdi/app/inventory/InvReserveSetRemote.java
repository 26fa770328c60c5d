package psdi.app.inventory;

import psdi.mbo.MboSetRemote;

public interface InvReserveSetRemote extends MboSetRemote
{
}
