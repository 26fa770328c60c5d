package psdi.app.system;

import psdi.mbo.MboSetRemote;

/**
 * The settings of an organization or site (MAXVARS rows).
 */
public interface MaxVarsSetRemote extends MboSetRemote
{
}
