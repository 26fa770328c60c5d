package psdi.app.financial;

import psdi.mbo.MboSetRemote;

/**
 * Remote view of a set of the chart of accounts.
 */
public interface AccountSetRemote extends MboSetRemote
{
}
