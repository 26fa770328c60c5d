package psdi.app.system;

import psdi.mbo.MboRemote;

/**
 * A synonym domain value (a SYNONYMDOMAIN row).
 */
public interface MXValueRemote extends MboRemote
{
}
