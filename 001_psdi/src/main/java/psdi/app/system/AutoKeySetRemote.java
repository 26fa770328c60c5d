package psdi.app.system;

import psdi.mbo.MboSetRemote;

/**
 * The autokey counters (AUTOKEY rows).
 */
public interface AutoKeySetRemote extends MboSetRemote
{
}
