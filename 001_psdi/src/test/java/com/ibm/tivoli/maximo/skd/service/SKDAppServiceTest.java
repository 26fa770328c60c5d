package com.ibm.tivoli.maximo.skd.service;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * The scheduler service's clean-up of a split's constraints: an uncommitted constraint goes when a
 * committed one between the same two activities repeats it (the refresh's, made after the split's),
 * else the first of the uncommitted ones stays; committed constraints stay.
 */
public class SKDAppServiceTest {

    @Test
    public void uncommittedDuplicateConstraintsAreDeleted() throws Exception {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // Columns are from, to and modified. A to B appears twice uncommitted (1) and once
        // committed (0). C to D appears twice uncommitted, with no committed copy.
        String[][] links = { { "A", "B", "1" }, { "A", "B", "1" }, { "A", "B", "0" }, { "C", "D", "1" }, { "C", "D", "1" } };
        for (String[] l : links) {
            s.execute("insert into skdconstraint (skdprojectid, fromactivityid, toactivityid, type, modified) values (8301, '" + l[0] + "', '"
                    + l[1] + "', 'END_START', " + l[2] + ")");
        }
        c.commit();
        c.close();
        SKDAppService service = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        service.deleteUncommitedDuplicateConstraints(8301, MXServerFixture.admin());
        List<Object[]> left = DBManager.query("select fromactivityid, toactivityid, modified from skdconstraint where skdprojectid = ?"
                + " order by skdconstraintid", 8301L);
        // Five rows become two. The committed A to B stays and repeats both uncommitted A to B
        // rows, so they go. Only the first C to D stays.
        assertEquals(2, left.size());
        assertEquals(0, ((Number) left.get(0)[2]).intValue());
        assertEquals("C", left.get(1)[0]);
    }
}
