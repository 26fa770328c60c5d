package psdi.app.configure;

import psdi.mbo.MboSetRemote;

/**
 * A set of objects of the data dictionary (MAXOBJECT rows).
 */
public interface MaxObjectSetRemote extends MboSetRemote
{
}
