package psdi.app.location;

import psdi.mbo.MboSetRemote;

public interface LocationSetRemote extends MboSetRemote
{
}
