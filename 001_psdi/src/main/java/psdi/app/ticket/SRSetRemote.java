package psdi.app.ticket;

import psdi.mbo.MboSetRemote;

/**
 * A set of service requests.
 */
public interface SRSetRemote extends MboSetRemote
{
}
