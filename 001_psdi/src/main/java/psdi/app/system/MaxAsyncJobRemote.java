package psdi.app.system;

import psdi.mbo.MboRemote;

/**
 * An asynchronous job (a MAXASYNCJOB row).
 */
public interface MaxAsyncJobRemote extends MboRemote
{
}
