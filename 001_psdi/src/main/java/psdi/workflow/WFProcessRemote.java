package psdi.workflow;

import psdi.mbo.MboRemote;

/**
 * A workflow process revision (a WFPROCESS row).
 */
public interface WFProcessRemote extends MboRemote
{
}
