package psdi.app.persongroup;

import psdi.mbo.MboSetRemote;

/**
 * The members of a person group (PERSONGROUPTEAM rows).
 */
public interface PersonGroupTeamSetRemote extends MboSetRemote
{
}
