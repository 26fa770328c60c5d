/*
 * Drives OsCommand in the foreground and checks the captured output, error and exit code. It also
 * runs commands in the background with hasFinished, waitForFinish and kill, and starts a child JVM
 * through JavaCommand. A single string goes through a shell, as its ;, >&2 and $GREETING show,
 * while an array names the program and its arguments directly.
 */
package com.seldelor.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * OS commands and child JVMs, in the foreground and the background.
 */
public class OsCommandTest {

    @Test
    public void runsCommandsAndCapturesEachOnesOutput() throws Exception {
        // Standard output and standard error are captured apart, and execute returns the exit
        // status 3.
        OsCommand cmd = new OsCommand("echo one; echo oops >&2; exit 3");
        assertEquals(3, cmd.execute());
        assertEquals("one\n", cmd.getOutput());
        assertEquals("oops\n", cmd.getError());

        cmd.setCommand("echo $GREETING");
        cmd.setEnvironment(new String[] {"GREETING=two"});
        assertEquals(OsCommand.SUCCESS, cmd.execute());
        assertEquals("two\n", cmd.getOutput());

        OsCommand cat = new OsCommand(new String[] {"cat"});
        // The string passed to execute is written to the program's input; cat gives it back
        // unchanged, with no newline added.
        assertEquals(0, cat.execute("typed input"));
        assertEquals("typed input", cat.getOutput());

        // A program that cannot be started gives -1 rather than an exception.
        assertEquals(-1, new OsCommand(new String[] {"/no/such/program"}).execute());
    }

    @Test(timeout = 20000)
    public void takesInputLargerThanThePipeOfItsOutput() throws Exception {
        // 27 characters times 40000 is 1,080,000 bytes, far more than a pipe holds, so the input
        // must be written while the output is read. The timeout turns a blocked pipe into a test
        // failure.
        String input = "a line to pass through cat\n".repeat(40000);
        OsCommand cat = new OsCommand(new String[] {"cat"});
        assertEquals(0, cat.execute(input));
        assertEquals(input, cat.getOutput());
    }

    @Test(timeout = 20000)
    public void runsInTheBackgroundUntilDoneOrKilled() throws Exception {
        OsCommand cmd = new OsCommand("sleep 0.2; echo done");
        cmd.executeBackground();
        assertFalse(cmd.hasFinished());
        cmd.waitForFinish();
        assertTrue(cmd.hasFinished());
        assertEquals("done\n", cmd.getOutput());

        OsCommand sleeper = new OsCommand(new String[] {"sleep", "60"});
        long start = System.currentTimeMillis();
        sleeper.executeBackground();
        Thread.sleep(300);
        assertFalse(sleeper.hasFinished());
        sleeper.kill();
        sleeper.waitForFinish();
        // kill must end the 60-second sleep, so the whole run stays under 10 seconds.
        assertTrue(System.currentTimeMillis() - start < 10000);

        OsCommand wrong = new OsCommand(new String[] {"/no/such/program"});
        wrong.executeBackground();
        wrong.waitForFinish();
        assertTrue(wrong.hasFinished());
    }

    @Test
    public void runsAChildJvm() throws Exception {
        JavaCommand java = new JavaCommand(new String[] {"-version"});
        assertEquals(0, java.execute(10000L));
        // java -version writes its version text to standard error.
        assertTrue(java.getError().contains("version"));
    }
}
