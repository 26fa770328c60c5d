/*
 * Tests Log4jFactory through the files it writes under com.seldelor.home/log. Services registered
 * before a logger is fetched get their own log/services file, filled by the log4j MDC "service"
 * value. A level appended to etc/collation.properties is later applied to a running logger. Old
 * logs are removed once before the class, so the counts start from empty files.
 */
package com.seldelor.platform.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldelor.platform.util.OsCommand;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.apache.log4j.MDC;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log4j set-up, per-service files, level changes picked up from the properties file.
 */
public class Log4jFactoryTest {

    @BeforeClass
    public static void removeOldLogs() throws Exception {
        // Runs rm -rf through OsCommand, so a Unix-like host is assumed; lines left from earlier
        // runs would otherwise raise the counts.
        new OsCommand(new String[] {"rm", "-rf", System.getProperty("com.seldelor.home") + "/log"}).execute();
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    /**
     * With limit -1 split keeps trailing empty pieces, so n matches give n+1 pieces. For example,
     * "x a y a" split at "a" gives three pieces and a count of 2. The line text is used as a
     * regular expression.
     */
    private static int count(String text, String line) {
        return text.split(line, -1).length - 1;
    }

    @Test
    public void servicesLogToTheirOwnFiles() throws Exception {
        File home = new File(System.getProperty("com.seldelor.home"));
        File main = new File(home, "log/platform.log");
        Log4jFactory.registerService("svcA");
        Logger log = Log4jFactory.getLog4jLogger("b10.first", main.getPath());
        Log4jFactory.registerService("svcB");
        Log4jFactory.getLog4jLogger("b10.second", main.getPath());

        // While MDC holds a service name the message lands in that service's file and not the main
        // one. Once the key is removed it lands in the main file only.
        MDC.put("service", "svcA");
        log.info("for A");
        MDC.put("service", "svcB");
        log.info("for B");
        MDC.remove("service");
        log.info("for all");
        // A debug call is below INFO, and the main file is checked to hold no trace of it.
        log.debug("not at INFO");

        String a = read(new File(home, "log/services/svcA.log"));
        assertEquals(1, count(a, "for A"));
        assertEquals(0, count(a, "for B") + count(a, "for all"));
        assertEquals(1, count(read(new File(home, "log/services/svcB.log")), "for B"));
        String all = read(main);
        assertEquals(1, count(all, "for all"));
        assertEquals(0, count(all, "for A") + count(all, "not at INFO"));
    }

    @Test
    public void levelChangesInThePropertiesFileAreApplied() throws Exception {
        File home = new File(System.getProperty("com.seldelor.home"));
        File main = new File(home, "log/platform.log");
        Logger log = Log4jFactory.getLog4jLogger("b10.level", main.getPath());
        log.info("level before");

        File props = new File(home, "etc/collation.properties");
        try (FileWriter out = new FileWriter(props, true)) {
            out.write("com.seldelor.log.level.b10.level=ERROR\n");
        }
        // The modification time is set two seconds ahead. The loop then waits up to 50 × 100 ms =
        // 5 s for the new level to appear as a system property, the sign the test uses that the
        // file was read again.
        props.setLastModified(System.currentTimeMillis() + 2000);
        for (int i = 0; i < 50 && System.getProperty("com.seldelor.log.level.b10.level") == null; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        log.info("level after");
        log.error("level error after");

        String text = read(main);
        assertTrue(text, text.contains("level before") && text.contains("level error after"));
        // At ERROR the info line is dropped and the error line kept. "level after" is not a
        // substring of "level error after", so the count sees only the info line.
        assertEquals(0, count(text, "level after"));
    }
}
