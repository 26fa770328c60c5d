/*
 * Checks job plan and route rules through the server's business objects. Class setup inserts
 * organization JTORG with item set JTSET, its site JTSITE, two locations, a craft rate, asset FAN1
 * and classification JTCS. It also inserts a second organization, JTORG2, on the same item set.
 * Each test builds its plan or route as the admin user, saves through the top-level set and reads
 * stored rows back by SQL. Refusals are matched on the MXApplicationException error key, raised
 * either by setValue or by save.
 */
package psdi.app.jobplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * A job plan's labor and material lines take the plan's keys (a material its organization's
 * item set) and must belong to one of its tasks; a route's stops are numbered in turn and take
 * their job plan through the stop's job plan field.
 */
public class JobPlanTest
{
    /**
     * Server returned by the fixture, kept so every test can open its sets on it.
     */
    private static MXServer mx;
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        mx = MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // The plan's organization; its itemsetid JTSET is what a material line is later expected
        // to carry.
        s.execute("insert into organization (orgid, description, itemsetid) values ('JTORG', 'Job plan organization', 'JTSET')");
        s.execute("insert into site (siteid, orgid, description) values ('JTSITE', 'JTORG', 'Job plan site')");
        s.execute("insert into locations (location, siteid, orgid, type, locationsid) values ('PUMPHOUSE', 'JTSITE', 'JTORG', 'OPERATING', locationsseq.nextval)");
        s.execute("insert into locations (location, siteid, orgid, type, locationsid) values ('BOILER', 'JTSITE', 'JTORG', 'OPERATING', locationsseq.nextval)");
        s.execute("insert into craftrate (craft, orgid, skilllevel, standardrate, craftrateid) values ('MECH', 'JTORG', 'FIRSTCLASS', 30, craftrateseq.nextval)");
        s.execute("insert into asset (assetnum, siteid, orgid, assetid) values ('FAN1', 'JTSITE', 'JTORG', assetseq.nextval)");
        // A second organization on the same item set, the target of the organization changes in
        // the last test.
        s.execute("insert into organization (orgid, description, itemsetid) values ('JTORG2', 'Other organization', 'JTSET')");
        // A classification of JTORG, set on a plan so that moving the plan to JTORG2 can be shown
        // to clear it.
        s.execute("insert into classstructure (classstructureid, classificationid, orgid, classstructureuid) values ('JTCS', 'JTCS', 'JTORG', classstructureseq.nextval)");
        c.commit();
        c.close();
    }

    @Test
    public void laborLinesBelongToTheirPlanAndTask() throws Exception
    {
        MboSetRemote plans = mx.getMboSet("JOBPLAN", ui);
        MboRemote jp = plans.add();
        jp.setValue("jpnum", "JP10");
        jp.setValue("orgid", "JTORG");
        jp.setValue("description", "Pump overhaul");
        MboRemote task = jp.getMboSet("JOBTASK").add();
        task.setValue("jptask", 10);
        task.setValue("orgid", "JTORG");
        MboSetRemote labor = jp.getMboSet("JOBLABOR");
        // The labor line gets no orgid of its own; the stored JTORG checked below must come from
        // its plan.
        MboRemote line = labor.add();
        line.setValue("craft", "MECH");
        line.setValue("skilllevel", "FIRSTCLASS");
        line.setValue("laborhrs", 4);
        line.setValue("jptask", 10);
        // Saving the plan set also stores the task and labor line created under it.
        plans.save();

        List<Object[]> rows = DBManager.query("select jpnum, orgid, jptask from joblabor where jpnum = 'JP10'");
        assertEquals(1, rows.size());
        // Column 1 is orgid in the query's column order.
        assertEquals("JTORG", rows.get(0)[1]);

        MboRemote wrong = jp.getMboSet("JOBLABOR").add();
        wrong.setValue("craft", "MECH");
        // The plan has only task 10, so a labor line on task 20 is refused at save with
        // labornotvalidjptask.
        wrong.setValue("jptask", 20);
        try
        {
            plans.save();
            fail("a labor line of a task the plan has not was saved");
        }
        catch (MXApplicationException e)
        {
            assertEquals("labornotvalidjptask", e.getErrorKey());
        }
        // The bad line is deleted so the material check below is not refused for the labor line
        // instead.
        wrong.delete();

        // The material line sets only itemnum, and the itemsetid checked after the save must come
        // from the plan's organization.
        MboRemote material = jp.getMboSet("JOBMATERIAL").add();
        material.setValue("itemnum", "SEAL");
        material.setValue("jptask", 20);
        try
        {
            plans.save();
            fail("a material of a task the plan has not was saved");
        }
        catch (MXApplicationException e)
        {
            // Like the labor line, a material line on task 20 is refused at save, here with
            // materialnotvalidjptask.
            assertEquals("materialnotvalidjptask", e.getErrorKey());
        }
        // Moving the material to task 10, which the plan has, lets the save go through.
        material.setValue("jptask", 10);
        plans.save();
        assertEquals("JTSET", DBManager.query("select itemsetid from jobmaterial where jpnum = 'JP10' and jptask = 10").get(0)[0]);

        // a task read on its own belongs to its plan, a draft: its form may be entered
        MboSetRemote tasks = mx.getMboSet("JOBTASK", ui);
        tasks.setWhere("jpnum = 'JP10'");
        assertEquals("JP10", tasks.getMbo(0).getOwner().getString("jpnum"));
        assertEquals(false, tasks.getMbo(0).getMboValueData("inspformnum").isReadOnly());
    }

    /** A task number the plan already has is refused at save (JobTask.validateJPTaskKey). */
    @Test
    public void taskNumberIsOneOfItsPlan() throws Exception
    {
        // The first task 10 is saved on its own before the duplicate is added, so the refusal
        // comes from the second task alone.
        MboSetRemote plans = mx.getMboSet("JOBPLAN", ui);
        MboRemote jp = plans.add();
        jp.setValue("jpnum", "X92JP");
        jp.setValue("orgid", "JTORG");
        jp.getMboSet("JOBTASK").add().setValue("jptask", 10);
        plans.save();
        jp.getMboSet("JOBTASK").add().setValue("jptask", 10);
        try
        {
            plans.save();
            fail("a second task 10 was saved");
        }
        catch (MXApplicationException e)
        {
            // The duplicate is refused with duplicatetask.
            assertEquals("duplicatetask", e.getErrorKey());
        }
        // Only one jobtask row is stored, so the refused save left no second task.
        assertEquals(1, DBManager.query("select jobtaskid from jobtask where jpnum = 'X92JP'").size());
    }

    @Test
    public void routeStopsAreNumberedInTurn() throws Exception
    {
        MboSetRemote routes = mx.getMboSet("ROUTES", ui);
        MboRemote route = routes.add();
        route.setValue("route", "R1");
        route.setValue("siteid", "JTSITE");
        route.setValue("orgid", "JTORG");
        // The stops get no number from the test; the stored routestopid values come from the
        // route.
        MboSetRemote stops = route.getMboSet("ROUTE_STOP");
        stops.add().setValue("location", "PUMPHOUSE");
        stops.add().setValue("location", "BOILER");
        stops.add().setValue("assetnum", "FAN1");
        routes.save();
        List<Object[]> rows = DBManager.query("select routestopid from route_stop where route = 'R1' order by routestopid");
        assertEquals(3, rows.size());
        // The stops are numbered in order from 1, so the first two are 1 and 2.
        assertEquals(1, ((Number) rows.get(0)[0]).intValue());
        assertEquals(2, ((Number) rows.get(1)[0]).intValue());
        try
        {
            // No asset NOFAN was inserted, and setValue itself refuses it as notvalid, without
            // waiting for a save.
            stops.add().setValue("assetnum", "NOFAN");
            fail("a stop at no asset was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
    }

    /**
     * A route stop's inspection form is one of INSPECTIONFORM (else system#notvalid); its list offers
     * the active forms of the route's organization.
     */
    @Test
    public void routeStopTakesAnActiveFormOfItsOrganization() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        // There are three forms: JTF1 is active in JTORG, JTF2 is a draft in JTORG and JTF3 is
        // active in another organization. Only JTF1 fits both rules.
        c.createStatement().execute("insert into inspectionform (inspformnum, status, revision, orgid, inspectionformid) values"
            + " ('JTF1', 'ACTIVE', 0, 'JTORG', inspectionformseq.nextval), ('JTF2', 'DRAFT', 0, 'JTORG', inspectionformseq.nextval),"
            + " ('JTF3', 'ACTIVE', 0, 'OTHERORG', inspectionformseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote routes = mx.getMboSet("ROUTES", ui);
        MboRemote route = routes.add();
        route.setValue("route", "R2");
        route.setValue("siteid", "JTSITE");
        route.setValue("orgid", "JTORG");
        MboRemote stop = route.getMboSet("ROUTE_STOP").add();
        stop.setValue("location", "BOILER");
        MboSetRemote forms = stop.getList("inspformnum");
        assertEquals("JTF1", forms.getMbo(0).getString("inspformnum"));
        // The list has no second entry, so JTF2 and JTF3 are both left out and JTF1 is its only
        // entry.
        assertEquals(null, forms.getMbo(1));
        try
        {
            // setValue itself refuses a form number that matches no form.
            stop.setValue("inspformnum", "NOFORM");
            fail("a form that is none was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
        stop.setValue("inspformnum", "JTF1");
        routes.save();
        assertEquals("JTF1", DBManager.query("select inspformnum from route_stop where route = 'R2'").get(0)[0]);
    }

    /**
     * A plan or task given another organization loses what no longer fits it (site, inspection
     * form, a classification of the old organization); an organization that is none is refused.
     */
    @Test
    public void organizationChangeClearsWhatNoLongerFits() throws Exception
    {
        MboSetRemote plans = mx.getMboSet("JOBPLAN", ui);
        MboRemote jp = plans.add();
        jp.setValue("jpnum", "JP20");
        jp.setValue("orgid", "JTORG");
        jp.setValue("siteid", "JTSITE");
        // The classification and the form are set with the flags argument 11L, and FORM1 is not
        // among the rows inserted here; the test only checks later that both are cleared.
        jp.setValue("classstructureid", "JTCS", 11L);
        jp.setValue("inspformnum", "FORM1", 11L);
        MboRemote task = jp.getMboSet("JOBTASK").add();
        task.setValue("jptask", 10);
        task.setValue("orgid", "JTORG");
        task.setValue("siteid", "JTSITE");
        try
        {
            // NOORG is refused as notvalid, and the plan keeps JTORG for the checks below.
            jp.setValue("orgid", "NOORG");
            fail("an organization that is none was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
        task.setValue("orgid", "JTORG2");
        // Moving the task to JTORG2 clears its site, as JTSITE belongs to JTORG.
        assertEquals("", task.getString("siteid"));
        jp.setValue("orgid", "JTORG2");
        // All three values are concatenated, so one empty string proves that site, classification
        // and form were each cleared when the plan moved to JTORG2.
        assertEquals("", jp.getString("siteid") + jp.getString("classstructureid") + jp.getString("inspformnum"));
        plans.save();
        // The plan goes back to JTORG while its task stays in JTORG2, which sets up the case the
        // next comment describes.
        jp.setValue("orgid", "JTORG");
        plans.save();
        // the saved task, now of another organization than its plan's, read on its own finds its plan by JOBPLANID
        MboSetRemote tasks = mx.getMboSet("JOBTASK", ui);
        tasks.setWhere("jpnum = 'JP20'");
        assertEquals("JTORG", tasks.getMbo(0).getOwner().getString("orgid"));
        assertEquals(false, tasks.getMbo(0).getMboValueData("inspformnum").isReadOnly());
    }
}
