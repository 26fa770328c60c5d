/*
 * Inserts a job plan, a PM that uses it, two PM forecast rows, a project and a PM activity
 * straight into the database. It then populates the project's PM forecast cost set and reads the
 * rows written back with SQL. The first test checks that each forecast date yields the job plan's
 * hours and costs, summed per week, per month and for the year. The second checks that a Sunday
 * forecast falls in the week beginning the Monday before it, as the project's start weekday sets.
 */
package com.ibm.tivoli.maximo.skd.app;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * The PM forecast cost of a project (SKDPMFOCOST of an SKDPROJECT): the PM activity's job plan
 * resources are forecast on each forecast date and summed by week, month and year.
 */
public class SKDPMFOCostSetTest {

    @Test
    public void forecastCostIsSummedByWeekMonthAndYear() throws Exception {
        MXServerFixture.start();
        UserInfo ui = MXServerFixture.admin();
        // The rows go in over a new connection and are committed before populate reads them
        // through the server.
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into jobplan (jpnum, orgid, status, pluscrevnum, jobplanid) values ('H7JP', 'EAGLENA', 'ACTIVE', 0, 9701)");
        // The labor line has quantity 2 and 3 hours, which the checks below take as 6 hours per
        // forecast, with a line cost of 150.
        s.execute("insert into joblabor (jpnum, jobplanid, orgid, quantity, laborhrs, linecost, pluscjprevnum, joblaborid) "
                + "values ('H7JP', 9701, 'EAGLENA', 2, 3, 150, 0, 9701)");
        // With the tool line's cost of 20, each forecast costs 150 + 20 = 170.
        s.execute("insert into jobtool (jpnum, jobplanid, orgid, linecost, pluscjprevnum, jobtoolid) values ('H7JP', 9701, 'EAGLENA', 20, 0, 9701)");
        s.execute("insert into pm (pmnum, siteid, orgid, status, jpnum, pmuid) values ('H7PM', 'BEDFORD', 'EAGLENA', 'ACTIVE', 'H7JP', 9701)");
        s.execute("insert into pmforecast (pmnum, siteid, forecastseqno, forecastdate, pmforecastid) values "
                + "('H7PM', 'BEDFORD', 1, timestamp '2024-03-06 00:00:00', 9701), ('H7PM', 'BEDFORD', 2, timestamp '2024-04-10 00:00:00', 9702)");
        s.execute("insert into pmancestor (pmnum, ancestor, hierarchylevels, siteid, orgid, pmancestorid) values ('H7PM', 'H7PM', 0, 'BEDFORD', 'EAGLENA', 9701)");
        s.execute("insert into skdproject (skdprojectid, name, usewith, orgid, startweekday, createby) values (9701, 'H7P', 'SCHEDULER', 'EAGLENA', '02', 'MAXADMIN')");
        // The activity points at the PM through objectid 9701, the pmuid inserted above.
        s.execute("insert into skdactivity (skdprojectid, id, objectname, objectid) values (9701, 'PM_H7PM_BEDFORD', 'PM', 9701)");
        c.commit();
        c.close();

        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", ui);
        projects.setWhere("name = 'H7P'");
        MboRemote project = projects.getMbo(0);
        ((SKDPMFOCostSet) project.getMboSet("SKDPMFOCOST")).populate();

        // Rows are ordered by TIMEPERIOD text and then by week start, so the two months come first
        // in alphabetical order, then the two weeks, then the year.
        List<Object[]> rows = DBManager.query("select timeperiod, year, startweekdate, totallabhrs, totallabcost, totaltoolcost, totalcost "
                + "from skdpmfocost where skdprojectid = 9701 order by timeperiod, startweekdate");
        // Two forecasts in different months and weeks give two month rows, two week rows and one
        // year row: five in all.
        assertEquals(5, rows.size());
        // months and the year by their TIMEPERIOD synonyms, weeks by the Monday they start on (STARTWEEKDAY 02)
        assertRow(rows.get(0), "APR", null, 6, 150, 20, 170);
        assertRow(rows.get(1), "MAR", null, 6, 150, 20, 170);
        assertRow(rows.get(2), "WEEK", "04-MAR-24", 6, 150, 20, 170);
        assertRow(rows.get(3), "WEEK", "08-APR-24", 6, 150, 20, 170);
        // The year row adds both forecasts: 6 + 6 hours, 150 + 150 labor, 20 + 20 tools, and 170 +
        // 170 = 340 in all.
        assertRow(rows.get(4), "YEAR", null, 12, 300, 40, 340);
    }

    @Test
    public void sundayForecastCountsInTheWeekOfItsMonday() throws Exception {
        MXServerFixture.start();
        UserInfo ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into jobplan (jpnum, orgid, status, pluscrevnum, jobplanid) values ('H7JQ', 'EAGLENA', 'ACTIVE', 0, 9711)");
        s.execute("insert into joblabor (jpnum, jobplanid, orgid, quantity, laborhrs, linecost, pluscjprevnum, joblaborid) "
                + "values ('H7JQ', 9711, 'EAGLENA', 2, 3, 150, 0, 9711)");
        // This plan has no tool line, and only the week the forecast lands in is checked.
        s.execute("insert into pm (pmnum, siteid, orgid, status, jpnum, pmuid) values ('H7PQ', 'BEDFORD', 'EAGLENA', 'ACTIVE', 'H7JQ', 9711)");
        s.execute("insert into pmforecast (pmnum, siteid, forecastseqno, forecastdate, pmforecastid) values "
                + "('H7PQ', 'BEDFORD', 1, timestamp '2024-03-10 00:00:00', 9711)");
        s.execute("insert into pmancestor (pmnum, ancestor, hierarchylevels, siteid, orgid, pmancestorid) values ('H7PQ', 'H7PQ', 0, 'BEDFORD', 'EAGLENA', 9711)");
        s.execute("insert into skdproject (skdprojectid, name, usewith, orgid, startweekday, createby) values (9711, 'H7Q', 'SCHEDULER', 'EAGLENA', '02', 'MAXADMIN')");
        s.execute("insert into skdactivity (skdprojectid, id, objectname, objectid) values (9711, 'PM_H7PQ_BEDFORD', 'PM', 9711)");
        c.commit();
        c.close();

        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", ui);
        projects.setWhere("name = 'H7Q'");
        ((SKDPMFOCostSet) projects.getMbo(0).getMboSet("SKDPMFOCOST")).populate();

        // Sunday 10 March belongs to the week that starts on Monday 4 March
        List<Object[]> rows = DBManager.query("select startweekdate from skdpmfocost where skdprojectid = 9711 and timeperiod = 'WEEK'");
        assertEquals(1, rows.size());
        // Only the first nine characters, the date part of the text, are compared.
        assertEquals("04-MAR-24", ((String) rows.get(0)[0]).substring(0, 9));
    }

    /**
     * Checks one result row in the query's column order. Every row carries the forecasts' year,
     * and weekStart is null for month and year rows, which have no week start.
     */
    private static void assertRow(Object[] row, String period, String weekStart, double hours, double labor, double tools, double total) {
        assertEquals(period, row[0]);
        assertEquals("2024", row[1]);
        // the week's first day as the database writes a date in text
        assertEquals(weekStart, row[2] == null ? null : ((String) row[2]).substring(0, 9));
        // The sums come back as numbers of whatever SQL type, so they are compared as doubles
        // within 0.001.
        assertEquals(hours, ((Number) row[3]).doubleValue(), 0.001);
        assertEquals(labor, ((Number) row[4]).doubleValue(), 0.001);
        assertEquals(tools, ((Number) row[5]).doubleValue(), 0.001);
        assertEquals(total, ((Number) row[6]).doubleValue(), 0.001);
    }
}
