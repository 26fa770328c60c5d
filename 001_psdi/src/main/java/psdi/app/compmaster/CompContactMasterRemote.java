package psdi.app.compmaster;

import psdi.mbo.MboRemote;

/**
 * Remote view of a contact of a master company.
 */
public interface CompContactMasterRemote extends MboRemote
{
}
