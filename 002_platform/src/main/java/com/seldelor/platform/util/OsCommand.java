package com.seldelor.platform.util;

import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;
import com.seldelor.platform.util.messages.PlatformUtilLocalizedMessages;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OsCommand {

    // rc code defines
    public final static int SUCCESS = 0;

    // command is of the form <cmd><arg0><arg1>...
    private String[] cmdArray_;

    // array of environment strings (PATH=/foo/var, ...) or null
    private String[] envp_ = null;

    // working dir (null = use default -- user.dir)
    private File workingDir_ = null;

    // process we are running the command with
    private Process process_;

    // collects all the output from the launched process. Also used to wait on a particular user set of output
    private StringBuffer output_;

    // collects all the output from the error stream from the launched process.
    private StringBuffer error_;

    // whether the spawned process output is only logged instead of captured.
    // By default the output is captured
    private boolean sinkOutput_ = false;

    // logger for this class
    private static final Logger LOG = LogFactory.getLogger(OsCommand.class);

    // keep track of whether the command has finished running
    private boolean finished_;

    public OsCommand() {
    }

    public OsCommand(String command) {
        this();
        setCommand(command);
    }

    public OsCommand(String[] command) {
        this();
        setCommandArray(command);
    }

    // set a single command (uses the OS-specific shell to execute
    // the command)
    public void setCommand(String command) {
        if (Props.isWindows()) {
            cmdArray_ = new String[]{"cmd.exe", "/C", command};
        } else {
            cmdArray_ = new String[]{"/bin/sh", "-c", command};
        }
    }

    // set a full command (command + args)
    public void setCommandArray(String[] cmdArray) {
        cmdArray_ = cmdArray;
    }

    // upper-case variable name if windows
    private static String upperCaseVarIfWindows(String var) {
        if (Props.isWindows()) {
            return var.toUpperCase();
        }
        return var;
    }

    // adds the VAR=value entries to the map; variable names are upper-cased on windows.
    // Entries without '=' are logged and skipped.
    private static void addEnvListToMapForWindows(Map envMap, String[] envp) {
        for (int i = 0; i < envp.length; i++) {
            String line = envp[i];
            int eq = line.indexOf("=");
            if (eq == -1) {
                LOG.error("setEnvironment: line has no '=': " + line);
                continue;
            }
            String var = upperCaseVarIfWindows(line.substring(0,eq));
            String val = line.substring(eq+1);
            envMap.put(var, val);
        }
    }

    private static String[] getEnvListFromMap(Map envMap) {
        ArrayList list = new ArrayList();
        Iterator it = envMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            if (value==null) {
                value="";
            }
            list.add(key + "=" + value);
        }
        return (String[])list.toArray(new String[0]);
    }

    /**
     Set the environment for the command to execute in.
     @param envp array of environment strings (PATH=/foo/var,...)
     to set or modify environment variables with.
     On windows, the entries are merged into the previously set environment
     or, if none was set yet, into the current process environment.
     */
    public void setEnvironment(String[] envp) {
        // Off windows the array is used as given and replaces any earlier one, so the child sees
        // only these variables.
        if (!Props.isWindows()) {
            envp_ = envp;
            return;
        }
        Map envMap;
        // A previously set environment is the merge base, so repeated calls accumulate entries;
        // the first call on windows starts from the full current process environment instead.
        if (envp_ != null) {
            envMap = new HashMap();
            addEnvListToMapForWindows(envMap, envp_);
        } else {
            envMap = getenv();
        }
        // Because names are upper-cased before being put in the map, "Xxx=a" followed by "XXX=b"
        // leaves only XXX=b on windows; the later entry wins.
        addEnvListToMapForWindows(envMap, envp);
        envp_ = getEnvListFromMap(envMap);
    }

    /**
     @return a map with the keys and values from the current
     process environment.
     The variable names / keys are upper-cased in the returned map
     when running on windows but for other environments are left untouched.
     <p/>
     This method is only used by setEnvironment() when running on windows.
     */
    private static Map getenv() {
        // Falls back to parsing the "set" output when System.getenv() cannot be reached
        // reflectively or fails.
        try {
            return getenv15();
        } catch (Exception e) {
            return getenv14();
        }
    }

    /**
     @return getenv result via System.getenv()
     */
    private static Map getenv15() throws Exception {
        // System.getenv() is called through reflection
        Method getenv = System.class.getMethod("getenv");
        Map envMap = (Map)getenv.invoke(null);
        Map copyMap = new HashMap();
        for (Iterator it=envMap.entrySet().iterator();it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            copyMap.put(upperCaseVarIfWindows(key), value);
        }
        return copyMap;
    }

    /**
     @return getenv result by parsing the output of the "set" command
     */
    private static Map getenv14() {
        OsCommand cmd = new OsCommand("set");
        try {
            int rc = cmd.execute();
            if (rc!=OsCommand.SUCCESS) {
                // A nonzero exit aborts with an unchecked exception, which escapes getenv() and
                // setEnvironment().
                throw new RuntimeException("getenv14: execute: rc=" + rc);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("getenv14: execute", e);
        }
        String output = cmd.getOutput();
        // convert to hashmap
        Map envMap = new HashMap();
        LineNumberReader reader = null;
        try {
            reader = new LineNumberReader(new StringReader(output));
            while (true) {
                String line = reader.readLine();
                if (line==null) {
                    break;
                }
                int eq = line.indexOf("=");
                // Parsing stops at the first line without '=', so any later lines, including
                // multi-line values, are dropped rather than skipped.
                if (eq==-1) {
                    break;
                }

                String var = upperCaseVarIfWindows(line.substring(0,eq));
                String val = line.substring(eq+1);
                envMap.put(var, val);
            }
        } catch (Exception e) {
            // A parse error is only logged; whatever entries were read so far are still returned.
            LOG.error("error converting set output to properties file: " + e);
        }
        if (reader!=null) {
            try {
                reader.close();
            } catch (IOException e) {
                LOG.error("getenv14: reader.close", e);
            }
        }
        return envMap;
    }

    // set the working dir
    public void setWorkingDir(File dir) {
        workingDir_ = dir;
    }

    public void setSinkOutput(boolean sinkOutput) {
        sinkOutput_ = sinkOutput;
    }

    public boolean getSinkOutput() {
        return sinkOutput_;
    }

    // execute the command and wait for the process to finish
    // @return RC from the process
    // @throws InterruptedException if interrupted while waiting
    public int execute() throws InterruptedException {
        return execute(-1L, null);
    }

    // execute the command and wait for the process to finish
    // @param input string for the process input
    // @return RC from the process
    // @throws InterruptedException if interrupted while waiting
    public int execute(String input) throws InterruptedException {
        return execute(-1L, input);
    }

    // execute the command and wait for the process to finish
    // @param  redirectOutput file used to redirect all process output to
    // @return RC from the process
    // @throws InterruptedException if interrupted while waiting
    public int execute(File redirectOutput) throws InterruptedException {
        return execute(-1L, null, redirectOutput);
    }

    // execute the command and wait for the process to finish
    // @param timeout maximum number of milliseconds to wait for the output readers
    // @return RC from the process
    // @throws InterruptedException if interrupted while waiting
    public int execute(long timeout) throws InterruptedException {
        return execute(timeout, null);
    }

    // execute the command and wait for the process to finish
    // @param timeout maximum number of milliseconds to wait for the output readers
    // @param  input string for the process input
    // @return RC from the process
    // @throws InterruptedException if interrupted while waiting
    public int execute(long timeout, String input) throws InterruptedException {
        return execute(timeout, input, null);
    }

    // execute the command and wait for the process to finish
    // @param timeout maximum number of milliseconds to wait for the output readers
    // @param  input string for the process input
    // @param  redirectOutput file used to redirect all process output to
    // @return RC from the process, or -1 on failure
    // @throws InterruptedException if interrupted while waiting
    public int execute(long timeout, String input, File redirectOutput) throws InterruptedException {
        int rc = -1;
        try {
            finished_ = false;

            // Fresh buffers, so a second execute() on the same instance holds only its own text.
            output_ = new StringBuffer();
            error_ = new StringBuffer();

            long start = System.currentTimeMillis();
            long limit = 1000*60*5;     // 5 minutes

            while (true) {
                // exec the process
                try {
                    process_ = Runtime.getRuntime().exec(cmdArray_, envp_, workingDir_);
                    break;
                } catch (IOException e) {
                    // Only the "Not enough space" exec failure is retried; any other IOException
                    // goes straight to the outer handler and execute() returns -1. A failure whose
                    // message is null would throw a NullPointerException here, which is also
                    // turned into -1.
                    if (e.getMessage().indexOf("Not enough space") == -1) {
                        throw e;
                    }
                    // Retries continue until five minutes after the first attempt; each sleep is
                    // 15 seconds, so at most about 21 attempts are made before giving up with a
                    // localized IOException.
                    if (System.currentTimeMillis() - start > limit) {
                        Object[] param = {e.getMessage()};
                        throw new IOException(PlatformUtilLocalizedMessages.getFormattedString("PLATFORM.UTIL.E.18",param));
                    }
                    // retry in 15 seconds
                    LOG.error(PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.E.19"));
                    Thread.sleep(1000*15);
                }
            }

            // any process output is redirected to the specified file
            BufferedWriter redirectOutputWriter = null;
            if (redirectOutput != null) {
                // Both stdout and stderr reader threads write into this one writer, so their text
                // may interleave.
                redirectOutputWriter = new BufferedWriter(new FileWriter(redirectOutput, true));    // append to existing content
            }
            

            // capture the output for others to process (or only log it when sinking)
            LOG.debug("Command executed, capturing output");
            Thread o = readStream(process_.getInputStream(), output_, sinkOutput_, redirectOutputWriter);
            Thread e = readStream(process_.getErrorStream(), error_, sinkOutput_, redirectOutputWriter);

            // if input param is non-null then write it to the process' input stream and then close the input stream;
            // the readers run already, so a process that writes while it reads cannot block the write
            if (input != null) {
                Writer stdin = new BufferedWriter(new OutputStreamWriter(process_.getOutputStream()));
                stdin.write(input);
                stdin.close();
            }

            // with a timeout, wait at most that long for the reader threads
            if (timeout == -1L) {
                o.join();
                e.join();
            } else {
                o.join(timeout);
                e.join(timeout);
                // close the streams to force the reader threads to exit
                process_.getInputStream().close();
                process_.getErrorStream().close();

                // Without a timeout this writer is never closed here.
                if ( redirectOutputWriter != null) {
                    redirectOutputWriter.close();
                }
            }

            // wait for the process to die
            LOG.debug("Command output captured, waiting for process to die");
            process_.waitFor();
            // Marks completion before exitValue() so threads blocked in waitForFinish() wake once
            // the process has died.
            setFinished();

            process_.getInputStream().close();
            process_.getErrorStream().close();

            int exit = process_.exitValue();

            LOG.debug("execute(" + toString() + "): output=\n" + output_);
            LOG.debug("execute(" + toString() + "): error=\n" + error_);
            LOG.debug("execute(" + toString() + "): exit(" + exit + ")");

            rc = exit;
        } catch (InterruptedException ex) {
            throw ex;
        } catch (Exception ex) {
            // for all other exceptions, log the error and return -1
            Object[] params = {toString()};
            LOG.error(PlatformUtilLocalizedMessages.getFormattedString("PLATFORM.UTIL.E.20", params), ex);
            rc = -1;
            // a command that could not run is finished too, so waitForFinish() returns
            setFinished();
        }
        return rc;
    }

    // execute the command but don't wait for the process to finish; instead return to the caller
    // in which case you may need the waitForFinish() method.
    // The command runs in a separate thread.
    // Call hasFinished() to find out whether the spawned command has finished.
    public void executeBackground() {
        executeBackground(-1L);
    }

    // execute the command but don't wait for the process to finish.
    // timeout is the maximum number of milliseconds to wait for the output readers.
    // The command runs in a separate thread.
    // Call hasFinished() to find out whether the spawned command has finished.
    public void executeBackground(long timeout) {
        executeBackground(timeout, null);
    }

    // execute the command but don't wait for the process to finish and redirect any sub-proc output to the specified file.
    // The command runs in a separate thread.
    // Call hasFinished() to find out whether the spawned command has finished.
    public void executeBackground(File redirectOutput) {
        executeBackground(-1L, redirectOutput);
    }

    // execute the command but don't wait for the process to finish and redirect any sub-proc output to the specified file.
    // The command runs in a separate thread; an interruption is only logged.
    // timeout is the maximum number of milliseconds to wait for the output readers.
    // Call hasFinished() to find out whether the spawned command has finished.
    public void executeBackground(final long timeout, final File redirectOutput) {
        // Fresh buffers are created before the thread starts, so getOutput() and getError() are
        // usable at once and hold only this run's text.
        output_ = new StringBuffer();
        error_ = new StringBuffer();
        ThreadGroup g = new ThreadGroup("ExecuteBackground");
        Thread bg = new Thread(g, new Runnable(){
            public void run() {
                try {
                    execute(timeout, null, redirectOutput);
                } catch (InterruptedException ex) {
                    LOG.warning(PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.W.21"));
                    // don't rethrow -- no one cares at this point
                }
            }
        });
        // Daemon status lets the JVM exit without waiting for the command.
        bg.setDaemon(true);
        bg.start();
    }

    // sets the completed flag and wakes up any waiting threads.
    // Called once the process that is actually executing the command dies.
    public synchronized void setFinished() {
        finished_ = true;
        // wake up everyone waiting so they can realize that the command has finished.
        notifyAll();
    }

    // for callers of executeBackground() that want to know when the process has finished,
    // call this to wait for completion if it hasn't finished running yet.
    // setFinished() wakes up the waiting threads.
    public synchronized void waitForFinish() {
        // The loop guards against spurious wakeups, and interrupts are swallowed.
        while (!finished_) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // ignore the interruption and keep waiting
            }
        }
    }

    // find out if the command has finished execution. If it has, true is returned.
    public boolean hasFinished() {
        try {
            // exitValue() throws while the process is still running. process_ is null until the
            // exec, and stays null for a command that could not run.
            if (process_ == null) {
                return finished_;
            }
            process_.exitValue();
            // if we are here then the process has finished running
            return true;
        } catch (IllegalThreadStateException ex) {
            // process is still running
            return false;
        }
    }

    // kill the command if called while the process is running it.
    public void kill() {
        if (process_ == null) {
            return;
        }
        // destroy() only signals the process; it does not wait for it, and the reader threads end
        // when their streams close.
        process_.destroy();
    }

    // get the output of the command. Must be called after the process has completed (cmd or background).
    public String getOutput() {
        // Throws a NullPointerException if no execute has run yet.
        return output_.toString();
    }

    // get the error output of the command. Must be called after the process has completed (cmd or background).
    public String getError() {
        return error_.toString();
    }

    // for logging purposes
    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        for (int i=0;i<cmdArray_.length; i++) {
            b.append(cmdArray_[i]);
            b.append(" ");
        }
        return b.toString();
    }

    // A new thread to read the stream until EOF.
    // If sinkOutput is true the data is only logged, otherwise it is saved in buffer.
    public static Thread readStream(InputStream stream, StringBuffer buffer, boolean sinkOutput) {
        return readStream(stream, buffer, sinkOutput, null);
    }

    // A new thread to read the stream until EOF.
    // If sinkOutput is true the data is only logged, otherwise it is saved in buffer.
    // If redirectOutput is non-null then redirect data read from the InputStream to
    // this output writer
    public static Thread readStream(final InputStream stream, final StringBuffer buffer, final boolean sinkOutput, final BufferedWriter redirectOutput) {
        ThreadGroup g = new ThreadGroup("ReadStreamGroup");
        Thread t = new Thread(g, new Runnable() {
            public void run() {
                // use the default character encoding
                BufferedReader reader = new BufferedReader( new InputStreamReader( stream));
                try {
                    while (true) {
                        // Chunks are at most 255 chars and are not split on line boundaries, so a
                        // chunk may hold part of a line or several lines.
                        char[] line = new char[255];
                        int count = reader.read(line, 0, 255);
                        if (count==-1) {
                            LOG.debug("End of stream");
                            break;
                        }

                        if (redirectOutput != null) {
                            redirectOutput.write(line, 0, count);
                            // Flushing after each chunk keeps the file current even if the writer
                            // is never closed.
                            redirectOutput.flush();
                        }
                        if (sinkOutput) {
                            LOG.debug("Sink {" + new String(line, 0, count) + "} ...");
                        } else {
                            LOG.debug("Read {" + new String(line, 0, count) + "} ...");

                            buffer.append(line, 0, count);
                        }
                    }
                } catch (IOException ex) {
                    // happens when the stream is closed underneath us (e.g. the process died or
                    // the streams were closed after a timeout); just let this thread exit gracefully
                } catch (NullPointerException ex) {
                    // can happen when the read is interrupted
                    LOG.info(PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.I.22"));
                } catch (Exception ex) {
                    LOG.error(PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.E.23"), ex);
                }
            }
        }, "ReadStream");
        // Daemon status keeps a stuck reader from holding the JVM open.
        t.setDaemon(true);
        t.start();
        return t;
    }
    
    public static String getEnvSyntax(String var) {
        if (Props.isWindows()) {
            // Gives the shell reference to a variable, for example "%PATH%" on windows and "$PATH"
            // elsewhere, for embedding in setCommand() strings.
            return "%" + var + "%";
        } else {
            return "$" + var;
        }
    }

    /**
     * Just for testing.
     */
    public static void main(String[] args) {
        try {
            OsCommand cmd = new OsCommand("echo XXX is " + getEnvSyntax("XXX") + " and PATH is " + getEnvSyntax("PATH"));
            String[] env = new String[2];
            // On windows both names upper-case to XXX and the later entry overrides this one;
            // elsewhere both are set separately.
            env[0] = "Xxx=The_Value_That_X_Should____NOT____Be_if_windows";
            env[1] = "XXX=The_Value_That_X_Should_Be";
            cmd.setEnvironment(env);
            cmd.execute();
            cmd.setCommand("set");
            cmd.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
