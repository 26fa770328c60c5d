package psdi.workflow;

import psdi.mbo.MboSetRemote;

/**
 * Workflow processes running on records (WFINSTANCE) as a session sees them.
 */
public interface WFInstanceSetRemote extends MboSetRemote
{
}
