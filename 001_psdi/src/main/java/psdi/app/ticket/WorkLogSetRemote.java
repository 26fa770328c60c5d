package psdi.app.ticket;

import psdi.mbo.MboSetRemote;

/**
 * The work log entries of a record (WORKLOG rows).
 */
public interface WorkLogSetRemote extends MboSetRemote
{
}
