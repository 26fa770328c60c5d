package psdi.workflow;

import psdi.mbo.MboSetRemote;

/**
 * A set of workflow processes.
 */
public interface WFProcessSetRemote extends MboSetRemote
{
}
