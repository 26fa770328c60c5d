package psdi.app.system;

import psdi.mbo.MboSetRemote;

/**
 * A set of cron task instances.
 */
public interface CrontaskInstanceSetRemote extends MboSetRemote
{
}
