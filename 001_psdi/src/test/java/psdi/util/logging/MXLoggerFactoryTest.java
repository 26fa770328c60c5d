/*
 * Checks that MXLoggerFactory.applySettings builds the logging set-up from MAXLOGAPPENDER and
 * MAXLOGGER rows, and that a logger it gives writes at its level to its appender's file. It also
 * checks that a badly formed logger key makes applySettings throw, and that
 * generateLoggingProperties lists the rows as properties text. Each test inserts its rows before
 * calling applySettings, and only then asks for a logger. The tests share state: the
 * mxe.logging.rootfolder property, the static FldDefltFolder.subfolder and table rows. Finally
 * blocks restore the property and the folder, and delete the rows that would disturb later runs.
 */
package psdi.util.logging;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * The log4j 2 set-up is built from MAXLOGAPPENDER and MAXLOGGER rows; a logger of a
 * configured key writes through MXFileAppender to its file under mxe.logging.rootfolder, with
 * the server name of the %s pattern plugin.
 */
public class MXLoggerFactoryTest
{
    @Test
    public void loggerWritesToItsFileAppender() throws Exception
    {
        MXServerFixture.start();
        File dir = Files.createTempDirectory("logs").toFile();
        // The property is set before applySettings so that the file appender is created under the
        // temporary folder.
        System.setProperty("mxe.logging.rootfolder", dir.getPath());
        try
        {
            Connection c = DBManager.server().newConnection();
            Statement s = c.createStatement();
            s.execute("insert into maxlogappender (appender, appenderimpl, filename, convpattern) values"
                + " ('TESTFILE', 'psdi.util.logging.MXFileAppender', 'test.log', '[%s] %p %m%n')");
            // The key carries the log4j.logger. prefix, while getLogger below is asked for
            // maximo.a3test without it.
            s.execute("insert into maxlogger (logkey, loglevel, appenders) values ('log4j.logger.maximo.a3test', 'INFO', 'TESTFILE')");
            c.commit();
            c.close();
            MXLoggerFactory.applySettings(false);

            MXLogger logger = MXLoggerFactory.getLogger("maximo.a3test");
            logger.debug("below the level");
            logger.info("hello from A3");

            // Only the end of the name is matched: the appender's filename test.log follows a
            // prefix and an underscore.
            File[] files = dir.listFiles((d, n) -> n.endsWith("_test.log"));
            assertTrue(files.length == 1);
            String text = new String(Files.readAllBytes(files[0].toPath()));
            // The pattern [%s] %p %m%n renders as [MXServer] INFO hello from A3, with the %s
            // plugin giving the server name MXServer.
            assertTrue(text, text.contains("[MXServer] INFO hello from A3"));
            // The debug call is below the logger's INFO level, so it must leave nothing in the
            // file.
            assertTrue(text, !text.contains("below the level"));

            // a logger key shorter than its log4j.logger. prefix is refused with the message's text
            DBManager.server().update("insert into maxlogger (logkey, loglevel) values ('maximo.sql', 'INFO')");
            try
            {
                MXLoggerFactory.applySettings(false);
                fail();
            }
            catch (MXException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith("The logging settings cannot be loaded"));
            }
            finally
            {
                // Removing the bad row keeps the later applySettings calls of the other tests from
                // failing the same way.
                DBManager.server().update("delete from maxlogger where logkey = 'maximo.sql'");
            }
        }
        finally
        {
            // Clearing the property puts back the shipped, empty root folder that the
            // default-folder test depends on.
            System.clearProperty("mxe.logging.rootfolder");
        }
    }

    /** With the shipped settings (mxe.logging.rootfolder empty) a file appender writes to the default folder. */
    @Test
    public void fileAppenderWithTheShippedSettings() throws Exception
    {
        MXServerFixture.start();
        File dir = Files.createTempDirectory("logs").toFile();
        String folder = FldDefltFolder.subfolder;
        // With no root folder set, the appender's file must land in FldDefltFolder.subfolder,
        // which points here at a temporary folder.
        FldDefltFolder.subfolder = dir.getPath();
        try
        {
            DBManager.server().update("insert into maxlogappender (appender, appenderimpl, filename, convpattern) values"
                + " ('DFLTFILE', 'psdi.util.logging.MXFileAppender', 'dflt.log', '%p %m%n')");
            DBManager.server().update("insert into maxlogger (logkey, loglevel, appenders) values ('log4j.logger.maximo.a3dflt', 'INFO', 'DFLTFILE')");
            MXLoggerFactory.applySettings(false);
            MXLoggerFactory.getLogger("maximo.a3dflt").info("in the default folder");
            File[] files = dir.listFiles((d, n) -> n.endsWith("_dflt.log"));
            assertTrue(files.length == 1 && new String(Files.readAllBytes(files[0].toPath())).contains("INFO in the default folder"));
        }
        finally
        {
            FldDefltFolder.subfolder = folder;
            DBManager.server().update("delete from maxlogger where logkey = 'log4j.logger.maximo.a3dflt'");
            DBManager.server().update("delete from maxlogappender where appender = 'DFLTFILE'");
        }
    }

    /** The settings listed are those of the MAXLOGGER and MAXLOGAPPENDER rows (the shipped ones here). */
    @Test
    public void listsTheSettingsOfTheRows() throws Exception
    {
        MXServerFixture.start();
        String text = MXLoggerFactory.generateLoggingProperties();
        // Each logger row appears as logkey=level,appenders, as in
        // log4j.logger.maximo=WARN,Console.
        assertTrue(text, text.contains("log4j.logger.maximo=WARN,Console") && text.contains("log4j.appender.Console=org.apache.log4j.ConsoleAppender"));
    }
}
