package psdi.app.escalation;

import psdi.mbo.MboRemote;

/**
 * An escalation (an ESCALATION row).
 */
public interface EscalationRemote extends MboRemote
{
}
