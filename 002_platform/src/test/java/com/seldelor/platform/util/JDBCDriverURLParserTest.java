/*
 * Tests JDBCDriverURLParser on URLs it splits by its own rules and on URLs matched by the
 * templates of etc/jdbcdriverparser.xml. Each case compares type, host, port and SID. URLs it
 * cannot handle must throw InvalidURLException from the constructor.
 */
package com.seldelor.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Host, port, SID and type of JDBC URLs, by the parser's own rules and by the templates
 * of etc/jdbcdriverparser.xml.
 */
public class JDBCDriverURLParserTest {

    /**
     * Joins the four parts with spaces, so a missing SID shows as the text null, as in the sybase
     * case.
     */
    private static String parts(String url) throws InvalidURLException {
        JDBCDriverURLParser p = new JDBCDriverURLParser(url);
        return p.getType() + " " + p.getHost() + " " + p.getPort() + " " + p.getSID();
    }

    @Test
    public void knownUrls() throws Exception {
        assertEquals(":oracle:thin: dbhost 1521 ORCL", parts("jdbc:oracle:thin:@dbhost:1521:ORCL"));
        // The oci8 form has an extra colon after @ yet gives the same host, port and SID as thin;
        // the type keeps the colons around the driver name.
        assertEquals(":oracle:oci8: dbhost 1521 ORCL", parts("jdbc:oracle:oci8:@:dbhost:1521:ORCL"));
        assertEquals("jdbc:sybase dbhost 5000 null", parts("jdbc:sybase:Tds:dbhost:5000/pubs?charset=utf8"));
        assertEquals("jdbc:db2:// dbhost 50001 null", parts("jdbc:db2://dbhost:50001/SAMPLE"));
        // Without // the name after jdbc:db2: is taken as the host and the port defaults to 50000.
        // The // form above takes 50001 from the URL, and neither sets a SID.
        assertEquals("jdbc:db2: SAMPLE 50000 null", parts("jdbc:db2:SAMPLE"));
        assertEquals("jdbc:microsoft:sqlserver:// dbhost 1433 null", parts("jdbc:microsoft:sqlserver://dbhost:1433;databaseName=x"));
        assertTrue(new JDBCDriverURLParser("jdbc:microsoft:sqlserver://dbhost:1433").isSqlServer());
    }

    @Test
    public void templateUrls() throws Exception {
        // Through a template, mysql without a port gets 3306, and the path after the host becomes
        // the SID.
        assertEquals("jdbc:mysql: dbhost 3306 inventory", parts("jdbc:mysql://dbhost/inventory"));
        assertEquals("jdbc:postgresql: dbhost 5433 cmdb", parts("jdbc:postgresql://dbhost:5433/cmdb"));
        // the type group names the driver: a db2 URL without a port
        JDBCDriverURLParser db2 = new JDBCDriverURLParser("jdbc:db2://dbhost/SAMPLE");
        assertEquals("jdbc:db2 dbhost 50000 SAMPLE", db2.getType() + " " + db2.getHost() + " " + db2.getPort() + " " + db2.getSID());
        assertTrue(db2.isDB2());
    }

    @Test
    public void unknownUrls() {
        // null, a non-jdbc scheme and an unknown subprotocol must all be rejected.
        String[] urls = {null, "odbc:dbhost", "jdbc:unknown://dbhost/x"};
        for (int i = 0; i < urls.length; i++) {
            try {
                new JDBCDriverURLParser(urls[i]);
                fail(urls[i]);
            } catch (InvalidURLException e) {
                // expected
            }
        }
    }
}
