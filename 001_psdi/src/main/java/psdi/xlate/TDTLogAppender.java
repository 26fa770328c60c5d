package psdi.xlate;

import com.ibm.tivoli.maximo.dbmanage.MaximoMessage;
import com.ibm.tivoli.maximo.dbmanage.connection.MTContext;
import com.ibm.tivoli.maximo.dbmanage.connection.MTSQLException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

import psdi.util.DoubleKey;

/**
 * Prints log messages to a specified output stream. This stream may be either a stream to a file or
 * a stream to PrintStream (e.g. System.out).
 *
 */
public class TDTLogAppender {

    private PrintWriter outFile;

    private static final String TAB = "\t";

    private static final int SUBTRACESIZE = 15;

    /**
     * This constructor sets the output stream to the file specified.
     *
     * <p>
     * If the file exists, it will be over-written.
     *
     * @param logFile the file to log output to
     * @throws IOException if an I/O error occurs when opening or creating the file
     */
    public TDTLogAppender(File logFile) throws IOException {
        // FileWriter truncates an existing file anyway, so this delete only makes the overwrite
        // explicit.
        if (logFile.exists()) {
            logFile.delete();
        }

        // Buffered, so every logging path flushes after println to keep the file current.
        outFile = new PrintWriter(new BufferedWriter(new FileWriter(logFile)));
    }

    /**
     * This constructor sets the output to the specified output stream. The PrintStream specified
     * must not be null.
     *
     * @param printStream the PrintStream to log messages to
     */
    public TDTLogAppender(PrintStream printStream) {
        // The PrintWriter wraps the caller's stream, so close() also closes that stream, including
        // System.out.
        outFile = new PrintWriter(printStream);
    }

    /**
     * This constructor sets the output to the specified writer. The Writer specified
     * must not be null.
     *
     * @param writer the <code>Writer</code> to log messages to
     */
    public TDTLogAppender(Writer writer) {
        outFile = new PrintWriter(writer);
    }

    /**
     * Closes the current output stream. Future calls to doAppend() or info() or error() will fail.
     */
    public void close() {
        // After this, println and flush on the PrintWriter fail silently rather than throwing, so
        // later messages are dropped.
        outFile.close();
    }

    /**
     * Method used to log a Log4J event to the current output stream.
     *
     * @param event the event (message) being logged
     */
    public void doAppend(LoggingEvent event) {
        String loggerName = event.getLoggerName();
        Level level = event.getLevel();
        Object msg = event.getMessage();

        // Only the "TDToolkit.comment" and "TDToolkit.close" logger names have an effect; events
        // from any other logger are ignored.
        if ("TDToolkit.comment".equals(loggerName)) {
            msg = getMsg(msg, level);
            // ERROR and FATAL get the "ERROR: " prefix; getMsg has already expanded a Throwable to
            // its full trace at these levels.
            if (level.isGreaterOrEqual(Level.ERROR)) {
                outFile.println("ERROR: " + msg);
            }
            else {
                outFile.println(msg);
            }
            // Flushed per message so output is visible at once and not lost if the process ends
            // before close().
            outFile.flush();
        }
        else if ("TDToolkit.close".equals(loggerName)) {
            close();
        }
    }

    /**
     * Method used to log a message as an information message.
     *
     * @param loggerName the logger name; "TDToolkit.comment" logs the message, "TDToolkit.close" closes the output
     * @param msg the message being logged
     */
    public void info(String loggerName, Object msg) {
        if ("TDToolkit.comment".equals(loggerName)) {
            msg = getMsg(msg, Level.INFO);
            outFile.println(msg);
            outFile.flush();
        }
        else if ("TDToolkit.close".equals(loggerName)) {
            close();
        }
    }

    /**
     * Method used to log an error message.
     *
     * @param loggerName the logger name; "TDToolkit.comment" logs the message, "TDToolkit.close" closes the output
     * @param msg the message being logged
     */
    public void error(String loggerName, Object msg) {
        if ("TDToolkit.comment".equals(loggerName)) {
            msg = getMsg(msg, Level.ERROR);
            outFile.println("ERROR: " + msg);
            outFile.flush();
        }
        else if ("TDToolkit.close".equals(loggerName)) {
            close();
        }
    }

    /**
     * List a throwable's exceptions and stack trace (including nested exceptions).
     *
     * @param t Throwable must not be null.
     * @return A printable string which shows the exceptions and stack trace.
     */
    public static String listException(Throwable t) {
        return listException(t, -1);
    }

    /**
     * List a throwable's exceptions and stack trace (including nested exceptions). Used internally.
     *
     * @param t Throwable must not be null.
     * @param numStackRows Number of stack rows to display. Use -1 to display all rows.
     * @return A printable string which shows the exceptions and stack trace.
     */
    private static String listException(Throwable t, int numStackRows) {
        StringBuilder ret = new StringBuilder();

        // A null throwable gives an empty string rather than an exception.
        if (t != null) {
            ret.append(MaximoMessage.getMaximoMessage().getMessage(t)).append("\n");
            ret.append(listStackTraceElements(t.getStackTrace(), numStackRows));

            Throwable sub = t.getCause();
            if (sub != null) {
                ret.append("Caused by: ");
                // Nested causes are limited to SUBTRACESIZE rows so long chains stay readable;
                // only the top throwable gets the caller's row limit.
                ret.append(listException(sub, SUBTRACESIZE));
            }
            else if (t instanceof MTSQLException) {
                MTSQLException mse = (MTSQLException) t;
                List<DoubleKey<MTContext, SQLException>> errors = mse.getExceptionsWithContext();
                int numErr = errors.size();

                // A single context error is printed without the "i of n" numbering. With an empty
                // list the loop below runs zero times and nothing is added.
                if (numErr == 1) {
                    DoubleKey<MTContext, SQLException> error = errors.get(0);
                    MTContext context = error.getFirstKey();
                    SQLException er = error.getSecondKey();
                    ret.append("[Context ").append(context).append("] ").append(er.getMessage()).append("\n");
                    ret.append(listStackTraceElements(er.getStackTrace(), SUBTRACESIZE));
                }

                else {
                    int i = 0;
                    for (DoubleKey<MTContext, SQLException> error : errors) {
                        i++;
                        SQLException er = error.getSecondKey();
                        ret.append("[Error in Context " + error.getFirstKey() + ", ").append(i).append(" of ").append(
                            numErr).append(": ").append(er.getMessage()).append("\n");
                        ret.append(listStackTraceElements(er.getStackTrace(), SUBTRACESIZE));
                    }
                }
            }
            else if (t instanceof SQLException) {
                SQLException se = (SQLException) t;
                LinkedList<SQLException> batchErrs = new LinkedList<SQLException>();
                // Walks the SQLException chain starting after se itself, since se's own message is
                // already printed above.
                for (SQLException chainedExp = se.getNextException(); chainedExp != null; chainedExp = chainedExp.getNextException()) {
                    batchErrs.add(chainedExp);
                }
                int numBatchE = batchErrs.size();
                // An empty chain adds nothing; one entry is printed without numbering; several are
                // numbered from 1, e.g. "Error in SQL Batch, 2 of 3".
                if (numBatchE == 1) {
                    SQLException batchExp = batchErrs.getFirst();
                    ret.append("Error in SQL Batch: ").append(batchExp.getMessage()).append("\n");
                    ret.append(listStackTraceElements(batchExp.getStackTrace(), SUBTRACESIZE));
                }
                else if (numBatchE > 1) {
                    int i = 0;
                    for (SQLException be : batchErrs) {
                        i++;
                        ret.append("Error in SQL Batch, ").append(i).append(" of ").append(numBatchE).append(": ").append(
                            be.getMessage()).append("\n");
                        ret.append(listStackTraceElements(be.getStackTrace(), SUBTRACESIZE));
                    }
                }
            }
        }

        return ret.toString();
    }

    /**
     * Lists stack trace elements in a printable format.
     *
     * @param stackTrace StackTraceElements to display. Must not be null.
     * @param numRows Number of rows to display. Use -1 to display them all.
     * @return A printable string which shows the stack trace.
     */
    private static String listStackTraceElements(StackTraceElement[] stackTrace, int numRows) {
        StringBuilder ret = new StringBuilder();
        int i;
        // Stops at the array end or when exactly numRows rows have been written; -1 is never
        // reached by i, so it prints every row. A numRows of 0 prints no rows.
        for (i = 0; i < stackTrace.length && i != numRows; i++) {
            StackTraceElement trc = stackTrace[i];
            ret.append(TAB).append("at ").append(trc.getClassName()).append('(').append(trc.getFileName()).append(": ");
            int lineNum = trc.getLineNumber();
            // A line number below 1 (such as -1 or -2) is printed as "Native Method" rather than
            // as a number.
            if (lineNum < 1) {
                ret.append("Native Method");
            }
            else {
                ret.append(lineNum);
            }
            ret.append(')');
            ret.append("\n");
        }
        // Reports the rows cut off by the limit, e.g. 40 frames with a limit of 15 gives "... 25
        // more".
        if (i < stackTrace.length) {
            ret.append(TAB).append("... ").append(stackTrace.length - i).append(" more").append("\n");
        }
        return ret.toString();
    }

    /**
     * Transforms a message to be printed appropriately.
     *
     * @param msg The message to display.
     * @param level The level of the message. If it is <code>ERROR</code> or higher, a full exception trace will be
     *            displayed.
     * @return The message to display.
     */
    protected Object getMsg(Object msg, Level level) {
        Object ret = msg;
        // Only Throwables are transformed; any other message, including null, is returned
        // unchanged.
        if (msg instanceof Throwable) {
            if (level.isGreaterOrEqual(Level.ERROR)) {
                ret = listException((Throwable) msg);
            }
            else {
                // Below ERROR only the message text is shown, with no stack trace.
                ret = MaximoMessage.getMaximoMessage().getMessage((Throwable) msg);
            }
        }
        return ret;
    }
}
