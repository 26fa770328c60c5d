package psdi.app.system.virtual;

import psdi.mbo.NonPersistentMboSetRemote;

/**
 * The organization settings shown for input, kept in MAXVARS.
 */
public interface MaxVarInputSetRemote extends NonPersistentMboSetRemote
{
}
