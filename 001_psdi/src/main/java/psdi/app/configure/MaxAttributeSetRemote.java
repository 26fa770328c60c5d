package psdi.app.configure;

import psdi.mbo.MboSetRemote;

/**
 * A set of attributes of the data dictionary (MAXATTRIBUTE rows).
 */
public interface MaxAttributeSetRemote extends MboSetRemote
{
}
