package psdi.app.sla;

import psdi.mbo.MboRemote;

/**
 * A commitment of an SLA (an SLACOMMITMENTS row).
 */
public interface SLACommitmentsRemote extends MboRemote
{
}
