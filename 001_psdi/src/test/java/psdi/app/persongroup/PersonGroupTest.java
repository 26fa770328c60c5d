package psdi.app.persongroup;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * E3.4: a person group names the person responsible now: the first member (by sequence) whose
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
        // OFFDUTY comes first by sequence, so the last assertion holds only if its calendar passes
        // it over. NOCAL has no calendar row, so it counts as available.
        s.execute("insert into persongroupteam (persongroup, respparty, resppartygroup, resppartyseq, resppartygroupseq, persongroupteamid) values ('HELP', 'OFFDUTY', 'OFFDUTY', 1, 1, persongroupteamseq.nextval)");
        s.execute("insert into persongroupteam (persongroup, respparty, resppartygroup, resppartyseq, resppartygroupseq, persongroupteamid) values ('HELP', 'NOCAL', 'NOCAL', 2, 2, persongroupteamseq.nextval)");
        // For OFFDUTY to be skipped, calendar DAY with shift NIGHT must have no work period at the
        // moment of the run.
        s.execute("insert into personcal (personid, orgid, calnum, shiftnum, isprimary) values ('OFFDUTY', 'EAGLENA', 'DAY', 'NIGHT', 1)");
        // Committed before the MBO reads below, which do not go through this connection.
        c.commit();
        c.close();

        MboSetRemote groups = MXServer.getMXServer().getMboSet("PERSONGROUP", MXServerFixture.admin());
        groups.setWhere("persongroup = 'HELP'");
        PersonGroupRemote help = (PersonGroupRemote) groups.getMbo(0);
        // Both members count, whatever their calendars.
        assertEquals(2, help.getResponsiblePeople().count());
        assertEquals("NOCAL", help.getCurrentResponsiblePerson(new Date()).getString("personid"));
    }
}
