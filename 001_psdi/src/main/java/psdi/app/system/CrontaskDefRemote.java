package psdi.app.system;

import psdi.mbo.MboRemote;

/**
 * A cron task definition (a CRONTASKDEF row).
 */
public interface CrontaskDefRemote extends MboRemote
{
}
