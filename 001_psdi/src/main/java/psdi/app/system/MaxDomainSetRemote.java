package psdi.app.system;

import psdi.mbo.MboSetRemote;

/**
 * A set of domains.
 */
public interface MaxDomainSetRemote extends MboSetRemote
{
}
