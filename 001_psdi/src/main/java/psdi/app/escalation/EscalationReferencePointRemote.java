package psdi.app.escalation;

import psdi.mbo.MboRemote;

/**
 * A reference point of an escalation (an ESCREFPOINT row).
 */
public interface EscalationReferencePointRemote extends MboRemote
{
}
