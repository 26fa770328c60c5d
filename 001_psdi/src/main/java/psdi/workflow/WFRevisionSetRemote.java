package psdi.workflow;

import psdi.mbo.MboSetRemote;

/**
 * The subprocess revisions recorded for main process revisions (WFREVISION rows).
 */
public interface WFRevisionSetRemote extends MboSetRemote
{
}
