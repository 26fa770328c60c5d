package psdi.app.person;

import psdi.mbo.MboRemote;

/**
 * A person (a PERSON row).
 */
public interface PersonRemote extends MboRemote
{
}
