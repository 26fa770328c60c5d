/*
 * Each test seeds rows with plain SQL through DBManager on the shared test server. It then reads
 * them back as business objects, as the administrator, and checks what CommonUtil or
 * PreparedScriptHelper computes from them. Each test uses its own row names, because the in-memory
 * database keeps everything for the whole run. groupMailListAndDocumentUrl also swaps a doclink
 * path in the live config and restores it in finally.
 */
package psdi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.app.persongroup.PersonGroupRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * CommonUtil's mail list of a person group holds the primary e-mail of each member notified
 * by e-mail (a member notified by text message is left out), for a broadcast all available
 * members, else the one responsible now; the web URL of an attached file maps its folder through
 * mxe.doclink.pathNN.
 */
public class CommonUtilTest
{
    @Test
    public void groupMailListAndDocumentUrl() throws Exception
    {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // TEXTER is notified by SMS and MAILER by e-mail; both have a primary address, and MAILER
        // also has a non-primary one that must not appear on the list.
        s.execute("insert into person (personid, status, usernotftype, personuid) values ('TEXTER', 'ACTIVE', 'SMS', personseq.nextval), ('MAILER', 'ACTIVE', 'EMAIL', personseq.nextval)");
        s.execute("insert into email (personid, emailaddress, isprimary, emailid) values ('TEXTER', 'texter@example.com', 1, emailseq.nextval), ('MAILER', 'old@example.com', 0, emailseq.nextval), ('MAILER', 'mailer@example.com', 1, emailseq.nextval)");
        s.execute("insert into persongroup (persongroup, persongroupid) values ('MAILGRP', persongroupseq.nextval)");
        // TEXTER has sequence 1 and MAILER sequence 2. The broadcast list drops TEXTER because of
        // that notification type, which leaves only MAILER's primary address.
        s.execute("insert into persongroupteam (persongroup, respparty, resppartygroup, resppartyseq, resppartygroupseq, persongroupteamid) values ('MAILGRP', 'TEXTER', 'TEXTER', 1, 1, persongroupteamseq.nextval), ('MAILGRP', 'MAILER', 'MAILER', 2, 2, persongroupteamseq.nextval)");
        s.execute("insert into docinfo (docinfoid, document, urltype, urlname) values (docinfoseq.nextval, 'MANUAL', 'FILE', 'C:\\DOCLINKS\\manuals\\pump.pdf')");
        c.commit();
        c.close();

        MboSetRemote groups = MXServer.getMXServer().getMboSet("PERSONGROUP", MXServerFixture.admin());
        groups.setWhere("persongroup = 'MAILGRP'");
        PersonGroupRemote group = (PersonGroupRemote) groups.getMbo(0);
        assertArrayEquals(new String[] { "mailer@example.com" }, CommonUtil.getEmailsOfPersonGroup(group, group, true));
        // Without broadcast, only the member responsible now counts; that is TEXTER, who takes no
        // e-mail, so the result is null rather than an empty array.
        assertNull(CommonUtil.getEmailsOfPersonGroup(group, group, false));

        java.util.Properties config = MXServer.getMXServer().getConfig();
        String path01 = config.getProperty("mxe.doclink.path01");
        // Replaced only for this test and restored in finally, because the config object is shared
        // by every test of the run.
        config.setProperty("mxe.doclink.path01", "C<PATH>\\DOCLINKS=http://localhost/DOCLINKS");
        try
        {
            MboSetRemote docs = MXServer.getMXServer().getMboSet("DOCINFO", MXServerFixture.admin());
            docs.setWhere("document = 'MANUAL'");
            // The path below the mapped folder, manuals\pump.pdf, is appended to the URL base with
            // its backslashes turned into slashes.
            assertEquals("http://localhost/DOCLINKS/manuals/pump.pdf", CommonUtil.calcWebUrl(docs.getMbo(0)));
        }
        finally
        {
            config.setProperty("mxe.doclink.path01", path01);
        }
    }

    /**
     * A member added with its person and group sequence alone (as over /oslc/os/dmpersongroup) is a
     * primary member, its own responsible party group: it is saved and is the one responsible now.
     */
    @Test
    public void memberAddedWithItsSequenceIsResponsible() throws Exception
    {
        MXServerFixture.start();
        // SOLO is notified by e-mail and has exactly one address, its primary one.
        DBManager.server().update("insert into person (personid, status, usernotftype, personuid) values ('SOLO', 'ACTIVE', 'EMAIL', personseq.nextval)");
        DBManager.server().update("insert into email (personid, emailaddress, isprimary, emailid) values ('SOLO', 'solo@example.com', 1, emailseq.nextval)");
        MboSetRemote groups = MXServer.getMXServer().getMboSet("PERSONGROUP", MXServerFixture.admin());
        PersonGroupRemote group = (PersonGroupRemote) groups.add();
        group.setValue("persongroup", "SOLOGRP");
        MboRemote member = group.getMboSet("PERSONGROUPTEAM").add();
        member.setValue("respparty", "SOLO");
        // Only the person and the group sequence are set; RESPPARTYGROUP is left empty and must
        // hold SOLO after the save.
        member.setValue("resppartygroupseq", 1);
        groups.save();
        assertEquals("SOLO", DBManager.query("select resppartygroup from persongroupteam where persongroup = 'SOLOGRP'").get(0)[0]);
        // A fresh set, so the group and its member are read from the saved rows.
        groups = MXServer.getMXServer().getMboSet("PERSONGROUP", MXServerFixture.admin());
        groups.setWhere("persongroup = 'SOLOGRP'");
        group = (PersonGroupRemote) groups.getMbo(0);
        // A non-broadcast list, so SOLO must count as the member responsible now for the address
        // to appear.
        assertArrayEquals(new String[] { "solo@example.com" }, CommonUtil.getEmailsOfPersonGroup(group, group, false));
    }

    /**
     * The address given to a person (PERSON.PRIMARYEMAIL, as the People page and REST set it) is
     * the one the group's mail list reads, also once changed.
     */
    @Test
    public void personsGivenAddressIsOnTheMailList() throws Exception
    {
        MXServerFixture.start();
        MboSetRemote people = MXServer.getMXServer().getMboSet("PERSON", MXServerFixture.admin());
        // The address is given through PRIMARYEMAIL on the person; no EMAIL row is inserted by
        // hand.
        people.add().setValue("personid", "GIVEN");
        people.getMbo(0).setValue("primaryemail", "given@example.com");
        people.save();
        people.setWhere("personid = 'GIVEN'");
        // Changed by a second save; the group's list must show this address and not the first one.
        people.getMbo(0).setValue("primaryemail", "changed@example.com");
        people.save();
        DBManager.server().update("insert into persongroup (persongroup, persongroupid) values ('GIVENGRP', persongroupseq.nextval)");
        // The member row is inserted directly, with GIVEN as its own responsible party group.
        DBManager.server().update("insert into persongroupteam (persongroup, respparty, resppartygroup, resppartyseq, resppartygroupseq, persongroupteamid) values ('GIVENGRP', 'GIVEN', 'GIVEN', 1, 1, persongroupteamseq.nextval)");
        MboSetRemote groups = MXServer.getMXServer().getMboSet("PERSONGROUP", MXServerFixture.admin());
        groups.setWhere("persongroup = 'GIVENGRP'");
        PersonGroupRemote group = (PersonGroupRemote) groups.getMbo(0);
        assertArrayEquals(new String[] { "changed@example.com" }, CommonUtil.getEmailsOfPersonGroup(group, group, false));
    }

    /**
     * PreparedScriptHelper, which automation scripts call: the specifications of a linear asset
     * over the stretch asked for, in its unit, as segments of equal values.
     */
    @Test
    public void segmentsOfAnAssetsSpecifications() throws Exception
    {
        MXServerFixture.start();
        // ROAD1 carries LANES, which is numeric, and SURFACE, which is text; CONVERSION turns KM
        // into M with a factor of 1000.
        DBManager.server().update("insert into asset (assetnum, siteid, orgid, assetid) values ('ROAD1', 'SEGSITE', 'SEGORG', assetseq.nextval)");
        DBManager.server().update("insert into assetattribute (assetattrid, datatype, assetattributeid) values"
            + " ('LANES', 'NUMERIC', assetattributeseq.nextval), ('SURFACE', 'ALN', assetattributeseq.nextval)");
        DBManager.server().update("insert into conversion (frommeasureunit, tomeasureunit, conversion) values ('KM', 'M', 1000)");
        // LANES is 2 from 0 to 10 km and 4 from 10 to 25 km, SURFACE is ASPHALT from 0 to 25 km,
        // and a further LANES row lies between 40 and 50 km.
        DBManager.server().update("insert into assetspec (assetnum, siteid, assetattrid, numvalue, alnvalue, startmeasure, endmeasure,"
            + " startmeasureunitid, endmeasureunitid, assetspecid) values ('ROAD1', 'SEGSITE', 'LANES', 2, null, 0, 10, 'KM', 'KM', 1),"
            + " ('ROAD1', 'SEGSITE', 'LANES', 4, null, 10, 25, 'KM', 'KM', 2), ('ROAD1', 'SEGSITE', 'SURFACE', null, 'ASPHALT', 0, 25, 'KM', 'KM', 3),"
            + " ('ROAD1', 'SEGSITE', 'LANES', 1, null, 40, 50, 'KM', 'KM', 4)");
        MboSetRemote assets = MXServer.getMXServer().getMboSet("ASSET", MXServerFixture.admin());
        assets.setWhere("assetnum = 'ROAD1'");
        // The range 0 to 30000 M is 0 to 30 km, so the 40 to 50 km row lies outside it, and the
        // stretch from 25 to 30 km has no specifications.
        java.util.List<LinearSegment> segments = PreparedScriptHelper.getSegments(
            new PreparedScript<Object>(null, java.util.Arrays.asList("LANES", "SURFACE")), assets.getMbo(0), 0.0, 30000.0, "M");
        // Two segments are expected, split where LANES changes at 10 km. The second runs from 10 ×
        // 1000 = 10000 to 25 × 1000 = 25000 metres, with 4 lanes and ASPHALT.
        assertEquals(2, segments.size());
        assertEquals(10000.0, segments.get(1).getStart(), 0.001);
        assertEquals(25000.0, segments.get(1).getEnd(), 0.001);
        assertEquals(4.0, segments.get(1).getValue("LANES"));
        assertEquals("ASPHALT", segments.get(1).getValue("SURFACE"));
    }
}
