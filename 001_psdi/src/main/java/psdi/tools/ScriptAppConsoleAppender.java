/*
 * Formats exceptions as readable text and prints the "scriptapp" logger's messages to the console.
 * listException recurses through an exception's cause chain. When there is no cause, it expands
 * the error lists that MTSQLException and SQLException carry. Each stack trace is cut to a fixed
 * number of rows except the outermost one. getMsg picks a full trace or just a message depending
 * on level, and info/warn/error print to standard output. setupLogging separately installs a
 * log4j2 console appender on the root and the two script loggers, once per class load.
 */
package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.MaximoMessage;
import com.ibm.tivoli.maximo.dbmanage.connection.MTContext;
import com.ibm.tivoli.maximo.dbmanage.connection.MTSQLException;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

import psdi.util.DoubleKey;

public class ScriptAppConsoleAppender
{
    private static boolean setup = false;

    private static final String TAB = "\t";

    /**
     * Row limit for stack traces of causes and nested SQL errors; the outermost exception's trace
     * is printed in full.
     */
    private static final int SUBTRACESIZE = 15;

    /**
     * Passes -1 as the row limit; the loop counter never equals -1, so the top-level trace is not
     * cut.
     */
    public static String listException(Throwable t)
    {
        return listException(t, -1);
    }

    /**
     * The cause chain is followed recursively, and each nested level is limited to SUBTRACESIZE
     * rows. The MTSQLException and SQLException expansion runs only for the deepest exception, the
     * one with no cause.
     */
    private static String listException(Throwable t, int numStackRows)
    {
        StringBuilder ret = new StringBuilder();

        if (t != null)
        {
            // Message of exception
            ret.append(MaximoMessage.getMaximoMessage().getMessage(t))
                    .append("\n");

            ret.append(listStackTraceElements(t.getStackTrace(), numStackRows));

            Throwable sub = t.getCause();

            if (sub != null)
            {
                // List any detail of sub nested exception
                ret.append("Caused by: ");
                ret.append(listException(sub, SUBTRACESIZE));
            }
            else
            {
                // An MTSQLException holds its failures as (context, SQLException) pairs instead of
                // a cause. A single pair prints without numbering; several print as "k of n". An
                // empty list adds nothing.
                if (t instanceof MTSQLException)
                {
                    //
                    // Handle case where there are no nested sub
                    // exceptions; the details are held in the
                    // MTSQLException object itself.
                    //
                    MTSQLException mse = (MTSQLException) t;
                    List<DoubleKey<MTContext, SQLException>> errors = mse.getExceptionsWithContext();

                    // How many errors
                    int numErr = errors.size();

                    // Case where there is just one error
                    if (numErr == 1)
                    {
                        DoubleKey<MTContext, SQLException> error = errors.get(0);
                        MTContext context = error.getFirstKey();
                        SQLException er = error.getSecondKey();

                        // Context and exception provided
                        ret.append("[Context ").append(context).append("] ").append(er.getMessage()).append("\n");

                        ret.append(listStackTraceElements(er.getStackTrace(), SUBTRACESIZE));
                    }
                    else
                    {
                        int i = 0;

                        for (DoubleKey<MTContext, SQLException> error : errors)
                        {
                            i++;
                            SQLException er = error.getSecondKey();

                            // Context and exception provided
                            ret.append("[Error in Context " + error.getFirstKey() + ", ").append(
                                    i).append(" of ").append(numErr).append(
                                    ": ").append(er.getMessage()).append("\n");

                            ret.append(listStackTraceElements(er.getStackTrace(), SUBTRACESIZE));
                        }
                    }
                }
                else
                {
                    // Collects exceptions linked through getNextException, which carry the
                    // individual failures of a batch. The head exception's own message has already
                    // been printed above, so only the chained ones are listed here.
                    if (t instanceof SQLException)
                    {
                        SQLException se = (SQLException) t;

                        LinkedList<SQLException> batchErrs = new LinkedList<SQLException>();
                        for (SQLException chainedExp = se.getNextException(); chainedExp != null; chainedExp = chainedExp.getNextException())
                        {
                            batchErrs.add(chainedExp);
                        }

                        int numBatchE = batchErrs.size();

                        // Case where there is just one error
                        if (numBatchE == 1)
                        {
                            SQLException batchExp = batchErrs.getFirst();
                            ret.append("Error in SQL Batch: ").append(
                                    batchExp.getMessage()).append("\n");

                            ret.append(listStackTraceElements(
                                    batchExp.getStackTrace(), SUBTRACESIZE));
                        }
                        else
                        {
                            if (numBatchE > 1)
                            {
                                int i = 0;

                                for (SQLException be : batchErrs)
                                {
                                    i++;

                                    ret.append("Error in SQL Batch, ").append(
                                            i).append(" of ").append(numBatchE).append(
                                            ": ").append(be.getMessage()).append(
                                            "\n");

                                    ret.append(listStackTraceElements(
                                            be.getStackTrace(), SUBTRACESIZE));
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret.toString();
    }

    /**
     * Each frame prints as a tab, "at", the class name, and then file and line number in
     * parentheses. Frames beyond numRows are summarised as one line, so 20 frames with numRows 15
     * give 15 lines plus "... 5 more".
     */
    private static String listStackTraceElements(StackTraceElement[] stackTrace,
            int numRows)
    {
        StringBuilder ret = new StringBuilder();

        int i;
        for (i = 0; i < stackTrace.length && i != numRows; i++)
        {
            StackTraceElement trc = stackTrace[i];

            ret.append(TAB).append("at ").append(trc.getClassName()).append(
                    '(').append(trc.getFileName()).append(": ");

            int lineNum = trc.getLineNumber();
            // getLineNumber is negative when no line is known, and every value below 1 is printed
            // as "Native Method".
            if (lineNum < 1)
            {
                ret.append("Native Method");
            }
            else
            {
                ret.append(lineNum);
            }

            ret.append(')');

            ret.append("\n");
        }

        if (i < stackTrace.length)
        {
            ret.append(TAB).append("... ").append(stackTrace.length - i)
                    .append(" more").append("\n");
        }

        return ret.toString();
    }

    /**
     * Non-Throwable messages pass through unchanged. A Throwable at ERROR or above becomes the
     * full listException text; below ERROR it becomes only the resolved message.
     */
    protected Object getMsg(Object msg, Level level)
    {
        Object ret = msg;
        if (msg instanceof Throwable)
        {
            if (level.isGreaterOrEqual(Level.ERROR))
            {
                ret = listException((Throwable) msg);
            }
            else
            {
                ret = MaximoMessage.getMaximoMessage().getMessage(
                        (Throwable) msg);
            }
        }
        return ret;
    }

    /**
     * Guarded by a static flag, so only the first call configures logging.
     */
    public static void setupLogging()
    {
        if (setup)
        {
            return;
        }
        setup = true;

        // Get Properties from Log File
        LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
        Configuration logConfig = logContext.getConfiguration();

        // Create Layouts
        String appenderName = "toolsConsoleAppender";

        // The pattern prints just the message with a leading space and a line break, with no level
        // or timestamp.
        PatternLayout layout = PatternLayout.newBuilder().withPattern(" %msg%n").withCharset(
                Charset.defaultCharset()).build();
        Appender consoleAppender = ConsoleAppender.newBuilder().setName(
                appenderName).setLayout(layout).setConfiguration(logConfig).build();
        consoleAppender.start();

        logConfig.addAppender(consoleAppender);
        logConfig.getRootLogger().addAppender(consoleAppender, org.apache.logging.log4j.Level.toLevel(
                "INFO"), null);
        logConfig.getRootLogger().setLevel(org.apache.logging.log4j.Level.toLevel("INFO"));

        // Programmatically configure the scriptapp Logger
        LoggerConfig scriptAppLoggerConfig = new LoggerConfig("scriptapp",
                org.apache.logging.log4j.Level.getLevel("INFO"), false);
        logConfig.addLogger("scriptapp", scriptAppLoggerConfig);

        LoggerConfig scriptAppCloseLoggerConfig = new LoggerConfig(
                "scriptapp.close", org.apache.logging.log4j.Level.getLevel("INFO"), false);
        logConfig.addLogger("scriptapp.close", scriptAppCloseLoggerConfig);

        // The first update makes the new logger configs active before the loggers are fetched and
        // given the appender; the second publishes those appender changes.
        logContext.updateLoggers();

        Logger scriptAppLogger = (Logger) LogManager.getLogger("scriptapp");
        scriptAppLogger.addAppender(
                logConfig.getAppender(appenderName));

        Logger scriptAppCloseLogger = (Logger) LogManager.getLogger(
                "scriptapp.close");
        scriptAppCloseLogger.addAppender(
                logConfig.getAppender(appenderName));

        logContext.updateLoggers();
    }

    public void doAppend(LoggingEvent event)
    {
        event.getLoggerName();
        event.getLevel();
        event.getMessage();
    }

    /**
     * Only the exact name "scriptapp" is printed; any other logger name, including dotted
     * sub-names, is dropped.
     */
    public void info(String loggerName, Object oMsg)
    {
        if ("scriptapp".equals(loggerName))
        {
            Object o = getMsg(oMsg, Level.INFO);
            System.out.println(o);
        }
    }

    public void warn(String loggerName, Object oMsg)
    {
        if ("scriptapp".equals(loggerName))
        {
            // Warnings are formatted at INFO level, so a Throwable passed here prints only its
            // message, not the trace.
            Object o = getMsg(oMsg, Level.INFO);
            String prefix = "WARN: ";
            System.out.println(prefix + o);
        }
    }

    public void error(String loggerName, Object oMsg)
    {
        if ("scriptapp".equals(loggerName))
        {
            Object o = getMsg(oMsg, Level.ERROR);
            String prefix = "ERROR: ";
            System.out.println(prefix + o);
        }
    }

}
