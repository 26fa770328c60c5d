package psdi.app.persongroup;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A member of a person group (a PERSONGROUPTEAM row).
 */
public interface PersonGroupTeamRemote extends MboRemote
{
    /**
     * True when the group already has this person as a member in the database.
     */
    public boolean alreadyExists() throws MXException, RemoteException;

    /**
     * True when the member's work calendar (PERSONCAL of the organization, else the primary one)
     * has a work period (WORKPERIOD) that holds the date.
     */
    public boolean isAvailableByCalendar(Date date, String orgId, String siteId) throws MXException, RemoteException;
}
