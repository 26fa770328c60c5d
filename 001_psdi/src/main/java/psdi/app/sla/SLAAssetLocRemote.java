package psdi.app.sla;

import psdi.mbo.MboRemote;

/**
 * An asset or location an SLA covers (an SLAASSETLOC row).
 */
public interface SLAAssetLocRemote extends MboRemote
{
}
