package psdi.app.sla;

import psdi.mbo.MboRemote;

/**
 * An SLA related to another (a RELATEDSLA row).
 */
public interface RelatedSLARemote extends MboRemote
{
}
