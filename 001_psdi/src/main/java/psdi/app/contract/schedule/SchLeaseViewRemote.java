package psdi.app.contract.schedule;

import psdi.mbo.MboRemote;

/**
 * Remote view of the payment schedule of a lease contract.
 */
public interface SchLeaseViewRemote extends MboRemote
{
}
