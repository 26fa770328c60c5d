package psdi.app.system;

import psdi.mbo.MboSetRemote;

/**
 * A set of cron task instances.
 * <p>
 * Written by part A for its cron task manager; it belongs to part E3, which completes it.
 */
public interface CrontaskInstanceSetRemote extends MboSetRemote
{
}
