package psdi.app.system;

import psdi.mbo.MboRemote;

/**
 * A system property (a MAXPROP row).
 */
public interface MaxPropRemote extends MboRemote
{
}
