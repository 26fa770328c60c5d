package com.ibm.tivoli.maximo.skd.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connection helpers for the scheduler's SQL logging.
 */
public class ConnUtil {

    /**
     * The database session id of the connection, as the SQL log lines name it; empty when the
     * database does not tell.
     */
    public static String getSPID(Connection connection) {
        String sql;
        try {
            // The product name is upper-cased so the contains checks ignore case.
            String product = connection.getMetaData().getDatabaseProductName().toUpperCase();
            if (product.contains("H2")) {
                sql = "select session_id()";
            } else if (product.contains("ORACLE")) {
                sql = "select sys_context('USERENV','SID') from dual";
            } else if (product.contains("SQL SERVER")) {
                sql = "select @@SPID";
            } else {
                // Any database not named above is asked in DB2's form, through sysibm.sysdummy1.
                sql = "select application_id() from sysibm.sysdummy1";
            }
            // Closing the statement in finally also closes its result set.
            Statement st = connection.createStatement();
            try {
                ResultSet rs = st.executeQuery(sql);
                // A query that returns no row gives "".
                return rs.next() ? rs.getString(1) : "";
            } finally {
                st.close();
            }
        } catch (Exception e) {
            Log.debug("No session id for the connection", e);
            return "";
        }
    }
}
