package psdi.app.financial;

import psdi.mbo.MboSetRemote;

/**
 * Remote view of a set of account defaults (ACCOUNTDEFAULTS).
 */
public interface AccountDefaultsSetRemote extends MboSetRemote
{
}
