package com.ibm.tivoli.maximo.skd.util;

import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * H7: the schedule filters the views send are checked before they join the activities' SQL: a
 * filter of columns, operators and bound values passes, a second statement does not.
 */
public class SQLValidatorTest {

    @BeforeClass
    public static void setUp() throws Exception {
        MXServerFixture.start();
    }

    @Test
    public void filterWithAnotherStatementIsRefused() throws Exception {
        SQLValidator.validateFilters(" AND lower(WO.STATUS) like ? AND A.DURATION >= ?");
        for (String bad : new String[] { " AND A.ID = ?; delete from skdactivity", " AND A.ID = ? /* */", " AND A.ID = [x]" }) {
            try {
                SQLValidator.validateFilters(bad);
                fail(bad);
            } catch (MXApplicationException expected) {
            }
        }
    }
}
