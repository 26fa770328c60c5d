package psdi.app.persongroup;

import psdi.mbo.MboRemote;

/**
 * A member of a person group (a PERSONGROUPTEAM row).
 */
public interface PersonGroupTeamRemote extends MboRemote
{
}
