/*
 * Checks how a person group and its team members work out who is responsible at a given time, and
 * how a group saves when its default member changes in the same save as a deletion. Each test
 * starts the fixture itself, because the class has no @BeforeClass. Each then seeds team rows, and
 * where needed persons, calendars or a work period, over JDBC and commits. The tests then read the
 * rows through PERSONGROUP or PERSONGROUPTEAM sets and ask the remote interfaces or query
 * persongroupteam.
 */
package psdi.app.persongroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * A person group names the person responsible now: the first member (by sequence) whose
 * work calendar holds the time, a member without a calendar counting as available; a member
 * whose calendar has no work period at that time is passed over.
 */
public class PersonGroupTest
{
    @Test
    public void responsiblePersonFollowsCalendars() throws Exception
    {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into person (personid, displayname, status, personuid) values ('OFFDUTY', 'Off duty', 'ACTIVE', personseq.nextval)");
        s.execute("insert into person (personid, displayname, status, personuid) values ('NOCAL', 'No calendar', 'ACTIVE', personseq.nextval)");
        s.execute("insert into persongroup (persongroup, description, persongroupid) values ('HELP', 'Help desk', persongroupseq.nextval)");
        // OFFDUTY is placed at sequence 1 and NOCAL at sequence 2, so OFFDUTY comes first whenever
        // its calendar allows.
        s.execute("insert into persongroupteam (persongroup, respparty, resppartygroup, resppartyseq, resppartygroupseq, persongroupteamid) values ('HELP', 'OFFDUTY', 'OFFDUTY', 1, 1, persongroupteamseq.nextval)");
        s.execute("insert into persongroupteam (persongroup, respparty, resppartygroup, resppartyseq, resppartygroupseq, persongroupteamid) values ('HELP', 'NOCAL', 'NOCAL', 2, 2, persongroupteamseq.nextval)");
        // OFFDUTY gets a primary calendar, but this test seeds no work period for it, so it has no
        // period covering the time asked. NOCAL gets no calendar at all.
        s.execute("insert into personcal (personid, orgid, calnum, shiftnum, isprimary) values ('OFFDUTY', 'EAGLENA', 'DAY', 'NIGHT', 1)");
        c.commit();
        c.close();

        MboSetRemote groups = MXServer.getMXServer().getMboSet("PERSONGROUP", MXServerFixture.admin());
        groups.setWhere("persongroup = 'HELP'");
        PersonGroupRemote help = (PersonGroupRemote) groups.getMbo(0);
        // Both members count as responsible people. NOCAL is named because OFFDUTY's calendar does
        // not hold the current time, and a member without a calendar counts as available.
        assertEquals(2, help.getResponsiblePeople().count());
        assertEquals("NOCAL", help.getCurrentResponsiblePerson(new Date()).getString("personid"));
    }

    /** A group whose default is moved off a member deleted in the same save is saved. */
    @Test
    public void defaultMovedOffADeletedMember() throws Exception
    {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into persongroup (persongroup, description, persongroupid) values ('MOVEDEF', 'Stores', persongroupseq.nextval)");
        // OLDDEF starts as the default member (groupdefault 1) and NEWDEF does not (groupdefault
        // 0).
        s.execute("insert into persongroupteam (persongroup, respparty, resppartygroup, resppartyseq, resppartygroupseq, groupdefault, persongroupteamid)"
            + " values ('MOVEDEF', 'OLDDEF', 'OLDDEF', 1, 1, 1, persongroupteamseq.nextval)");
        s.execute("insert into persongroupteam (persongroup, respparty, resppartygroup, resppartyseq, resppartygroupseq, groupdefault, persongroupteamid)"
            + " values ('MOVEDEF', 'NEWDEF', 'NEWDEF', 2, 2, 0, persongroupteamseq.nextval)");
        c.commit();
        c.close();

        MboSetRemote groups = MXServer.getMXServer().getMboSet("PERSONGROUP", MXServerFixture.admin());
        groups.setWhere("persongroup = 'MOVEDEF'");
        // The description changes, so the group itself is modified in the same save as its
        // members.
        groups.getMbo(0).setValue("description", "Stores and yard");
        MboSetRemote members = groups.getMbo(0).getMboSet("PERSONGROUP_PRIMARYMEMBERS");
        // The loop walks the set by index until getMbo returns null. It deletes OLDDEF and makes
        // every other member the default, all before one save.
        for (int i = 0; members.getMbo(i) != null; i++)
        {
            MboRemote member = members.getMbo(i);
            if (member.getString("respparty").equals("OLDDEF"))
                member.delete();
            else
                member.setValue("groupdefault", true);
        }
        groups.save();
        // After the save one team row remains, and NEWDEF has groupdefault 1.
        assertEquals(1, DBManager.query("select 1 from persongroupteam where persongroup = 'MOVEDEF'").size());
        assertEquals(1, ((Number) DBManager.query("select groupdefault from persongroupteam where respparty = 'NEWDEF'").get(0)[0]).intValue());
    }

    /** A member's night shift (22:00 to 06:00) holds him from its start to the next morning. */
    @Test
    public void nightShiftRunsPastMidnight() throws Exception
    {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into persongroupteam (persongroup, respparty, resppartygroup, resppartyseq, resppartygroupseq, persongroupteamid)"
            + " values ('NIGHTS', 'NIGHTER', 'NIGHTER', 1, 1, persongroupteamseq.nextval)");
        s.execute("insert into personcal (personid, orgid, calnum, shiftnum, isprimary) values ('NIGHTER', 'EAGLENA', 'NIGHTS', 'NIGHT', 1)");
        // The period is seeded on the work date from 22:00 to 06:00. Start and end hold only a
        // time of day on a fixed date, so the end falls before the start.
        s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime, workperiodid) values ('EAGLENA', 'NIGHTS', 'NIGHT',"
            + " timestamp '2027-02-10 00:00:00', timestamp '1970-01-01 22:00:00', timestamp '1970-01-01 06:00:00', workperiodseq.nextval)");
        c.commit();
        c.close();

        MboSetRemote team = MXServer.getMXServer().getMboSet("PERSONGROUPTEAM", MXServerFixture.admin());
        team.setWhere("persongroup = 'NIGHTS'");
        PersonGroupTeamRemote member = (PersonGroupTeamRemote) team.getMbo(0);
        // 23:00 on the work date and 02:00 the next morning fall inside the shift. 02:00 on the
        // work date itself comes before the shift starts, so that call returns false.
        assertTrue(member.isAvailableByCalendar(Timestamp.valueOf("2027-02-10 23:00:00"), "", ""));
        assertTrue(member.isAvailableByCalendar(Timestamp.valueOf("2027-02-11 02:00:00"), "", ""));
        assertFalse(member.isAvailableByCalendar(Timestamp.valueOf("2027-02-10 02:00:00"), "", ""));
    }
}
