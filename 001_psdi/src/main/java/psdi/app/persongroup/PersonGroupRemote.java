/*
 * Remote interface for a person-group record, giving callers a way to find the people behind the
 * group. They can get its team entries, the whole set of responsible people, or one current
 * responsible person for a date. The longer overloads narrow the search by organization and site.
 * Other methods give the available people for a broadcast and the next available person after a
 * given person id.
 */
package psdi.app.persongroup;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.person.PersonRemote;
import psdi.app.person.PersonSetRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface PersonGroupRemote extends MboRemote
{
    PersonGroupTeamSetRemote getResponsibleParty() throws MXException, RemoteException;

    PersonRemote getCurrentResponsiblePerson(Date date, String orgId, String siteId, boolean useDefault) throws MXException, RemoteException;

    PersonRemote getCurrentResponsiblePerson(Date date, String orgId, String siteId) throws MXException, RemoteException;

    PersonRemote getCurrentResponsiblePerson(Date date) throws MXException, RemoteException;

    PersonSetRemote getResponsiblePeople() throws MXException, RemoteException;

    PersonSetRemote getAvailablePersonforBroadcast(String orgId, String siteId) throws MXException, RemoteException;

    PersonRemote getNextAvailablePerson(Date date, String lastPersonId) throws MXException, RemoteException;

    PersonRemote getNextAvailablePerson(Date date, String lastPersonId, String orgId, String siteId) throws MXException, RemoteException;
}
