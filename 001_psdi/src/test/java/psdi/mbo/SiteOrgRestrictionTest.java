package psdi.mbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * A site-level object read inside an application shows a user only the rows of the sites
 * his groups may read there (SiteOrgRestriction); an ALN domain with values of one site
 * (ALNDomainInfo) takes on an object of that site only those values. A group of all sites
 * reads them all. A record of a site-level object must have a site, and a site typed on it brings
 * its organization.
 */
public class SiteOrgRestrictionTest
{
    @Test
    public void sitesOfTheUserAndSiteValuesOfTheDomain() throws Exception
    {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // The site rows of ksite leave orgid empty; only the record added below gets an
        // organization, and it takes it from its site.
        s.execute("create table ksite (ksiteid bigint, siteid varchar2(8), orgid varchar2(8), code varchar2(10))");
        s.execute("create sequence ksiteseq");
        s.execute("insert into maxobject (objectname, entityname, siteorgtype) values ('KSITE', 'KSITE', 'SITE')");
        s.execute("insert into maxattribute (objectname, attributename, maxtype, length) values ('KSITE', 'SITEID', 'UPPER', 8)");
        s.execute("insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('KSITE', 'CODE', 'UPPER', 10, 'KSCODE')");
        s.execute("insert into maxdomain (domainid, domaintype) values ('KSCODE', 'ALN')");
        s.execute("insert into alndomain (domainid, value, siteid, alndomainid) values ('KSCODE', 'A', 'KS1', 9001), ('KSCODE', 'B', 'KS2', 9002)");
        s.execute("insert into site (siteid, orgid) values ('KS1', 'KORG'), ('KS2', 'KORG')");
        s.execute("insert into ksite (ksiteid, siteid, code) values (1, 'KS1', 'A'), (2, 'KS2', 'B')");
        s.execute("insert into maxapps (app, maintbname) values ('KSAPP', 'KSITE')");
        s.execute("insert into person (personid) values ('KSUSER'), ('KSALL')");
        s.execute("insert into maxuser (userid, loginid, personid, status) values ('KSUSER', 'ksuser', 'KSUSER', 'ACTIVE'), ('KSALL', 'ksall', 'KSALL', 'ACTIVE')");
        s.execute("insert into maxgroup (groupname, authallsites) values ('KSGRP', 0), ('KSALLGRP', 1)");
        s.execute("insert into groupuser (groupname, userid) values ('KSGRP', 'KSUSER'), ('KSALLGRP', 'KSALL')");
        s.execute("insert into siteauth (groupname, siteid) values ('KSGRP', 'KS1')");
        s.execute("insert into applicationauth (groupname, app, optionname) values ('KSGRP', 'KSAPP', 'READ'), ('KSALLGRP', 'KSAPP', 'READ')");
        // Committed so that the server's own connections see these rows.
        c.commit();
        c.close();
        SecurityService security = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
        UserInfo user = security.getUserInfo("KSUSER");

        // Without an application the set applies no site restriction, so both rows count.
        MboSetRemote all = MXServer.getMXServer().getMboSet("KSITE", user);
        assertEquals(2, all.count());
        MboSetRemote inApp = MXServer.getMXServer().getMboSet("KSITE", user);
        // In KSAPP the rows are cut to KSGRP's sites, which hold KS1 only.
        inApp.setApp("KSAPP");
        assertEquals(1, inApp.count());
        MboRemote m = inApp.getMbo(0);
        assertEquals("KS1", m.getString("siteid"));
        try
        {
            // 'B' is a KSCODE value of KS2 only, so a KS1 record cannot take it.
            m.setValue("code", "B");
            fail("a value of another site was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
        m.setValue("code", "A");
        // KSALLGRP has authallsites 1 and no siteauth rows, yet reads both sites.
        MboSetRemote admin = MXServer.getMXServer().getMboSet("KSITE", security.getUserInfo("KSALL"));
        admin.setApp("KSAPP");
        assertEquals(2, admin.count());
        // a record of a site-level object saved with no site (the user has no insert site) is refused
        MboRemote typed = admin.add();
        try
        {
            admin.save();
            fail("a record with no site was saved");
        }
        catch (MXApplicationException e)
        {
            assertEquals("BMXAA0002E - KSITE.SITEID is required.", e.getMessage());
        }
        // a site typed on it must be a site, and brings the site's organization
        try
        {
            // KS3 has no row in SITE.
            typed.setValue("siteid", "KS3");
            fail("a site that is no site was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("BMXAA0001E - SITEID is not a valid value: KS3.", e.getMessage());
        }
        typed.setValue("siteid", "KS2");
        // KS2 belongs to KORG in SITE, so orgid follows the site.
        assertEquals("KORG", typed.getString("orgid"));
        admin.save();
        // The two seeded rows plus the one just saved.
        assertEquals(3, MXServer.getMXServer().getMboSet("KSITE", security.getUserInfo("KSALL")).count());
    }
}
