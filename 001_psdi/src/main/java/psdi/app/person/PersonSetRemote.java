package psdi.app.person;

import psdi.mbo.MboSetRemote;

/**
 * A set of persons.
 */
public interface PersonSetRemote extends MboSetRemote
{
}
