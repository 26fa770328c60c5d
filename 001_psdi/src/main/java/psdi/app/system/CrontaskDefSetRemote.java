package psdi.app.system;

import psdi.mbo.MboSetRemote;

/**
 * A set of cron task definitions.
 */
public interface CrontaskDefSetRemote extends MboSetRemote
{
}
