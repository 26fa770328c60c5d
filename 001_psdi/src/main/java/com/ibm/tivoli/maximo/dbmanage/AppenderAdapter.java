/*
 * Implements a log4j Appender whose append, filter, layout and error-handler methods do nothing;
 * it only stores a name. Its working parts are static helpers that turn a logged Throwable into
 * text: listException writes the message and stack frames, then recurses into the cause, or else
 * expands the per-context errors of an MTSQLException or the chained next exceptions of a
 * SQLException. Nested traces are cut to SUBTRACESIZE rows. Building an instance runs
 * setupLogging, which a static flag limits to its first call; it rebuilds the root logger's
 * appenders around the DB-manage logger factory and adds a QuietAppender.
 */
package com.ibm.tivoli.maximo.dbmanage;

import com.ibm.tivoli.maximo.dbmanage.connection.MTContext;
import com.ibm.tivoli.maximo.dbmanage.connection.MTSQLException;
import com.ibm.tivoli.maximo.dbmanage.connection.QuietAppender;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

import psdi.util.DoubleKey;
import psdi.util.logging.MXLoggerFactory;

public class AppenderAdapter implements Appender {

	/**
	 * Non-Throwable messages pass through unchanged. A Throwable logged at ERROR or above becomes
	 * the full trace text; below ERROR only its message text is returned.
	 */
	protected Object getMsg(Object msg, Level level) {
		Object ret = msg;
		if (msg instanceof Throwable) {
			if (level.isGreaterOrEqual(Level.ERROR)) {
				ret = listException((Throwable) msg);
			} else {
				ret = MaximoMessage.getMaximoMessage().getMessage(
						(Throwable) msg);
			}
		}
		return ret;
	}

	public void addFilter(Filter filter) {

	}

	public void clearFilters() {

	}

	public void close() {

	}

	public void doAppend(LoggingEvent event) {

	}

	public ErrorHandler getErrorHandler() {
		return null;
	}

	public Filter getFilter() {
		return null;
	}

	public Layout getLayout() {
		return null;
	}

	private String name = null;

	public String getName() {
		return name;
	}

	public boolean requiresLayout() {
		return false;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {

	}

	public void setLayout(Layout layout) {
	}

	public void setName(String name) {
		this.name = name;
	}

	public static String listException(Throwable t) {
		// A row limit of -1 never equals the loop index in listStackTraceElements, so the
		// top-level trace is listed in full.
		return listException(t, -1);
	}

	private static final String TAB = "\t";

	/*****************
	 * Capture the full stack trace information and return it as a string.
	 */
	private static String listException(Throwable t, int numStackRows) {
		StringBuilder ret = new StringBuilder();
		if (t != null) {
			ret.append(MaximoMessage.getMaximoMessage().getMessage(t)).append(
					"\n");
			ret.append(listStackTraceElements(t.getStackTrace(), numStackRows));

			// When a cause exists only the cause chain is followed; the MTSQLException and
			// SQLException branches below are then skipped.
			Throwable sub = t.getCause();
			if (sub != null) {
				ret.append("Caused by: ");
				ret.append(listException(sub, SUBTRACESIZE));
			} else if (t instanceof MTSQLException) {
				MTSQLException mse = (MTSQLException) t;
				List<DoubleKey<MTContext, SQLException>> errors = mse
						.getExceptionsWithContext();
				int numErr = errors.size();
				// A single error gets the short "[Context ...]" form. An empty list falls to the
				// loop, which appends nothing.
				if (numErr == 1) {
					DoubleKey<MTContext, SQLException> error = errors.get(0);
					MTContext context = error.getFirstKey();
					SQLException er = error.getSecondKey();
					ret.append("[Context ").append(context).append("] ")
							.append(er.getMessage()).append("\n");
					ret.append(listStackTraceElements(er.getStackTrace(),
							SUBTRACESIZE));
				} else {
					int i = 0;
					for (DoubleKey<MTContext, SQLException> error : errors) {
						i++;
						SQLException er = error.getSecondKey();
						ret
								.append("[Error in Context "
										+ error.getFirstKey() + ", ").append(i)
								.append(" of ").append(numErr).append(": ")
								.append(er.getMessage()).append("\n");
						ret.append(listStackTraceElements(er.getStackTrace(),
								SUBTRACESIZE));
					}
				}
			} else if (t instanceof SQLException) {
				SQLException se = (SQLException) t;
				// The walk starts at getNextException, so the head exception is not repeated. With
				// no chained exceptions neither branch appends anything.
				LinkedList<SQLException> batchErrs = new LinkedList<SQLException>();
				// Collect the chained exceptions of the batch.
				for (SQLException chainedExp = se.getNextException(); chainedExp != null; chainedExp = chainedExp
						.getNextException()) {
					batchErrs.add(chainedExp);
				}
				int numBatchE = batchErrs.size();
				if (numBatchE == 1) {
					SQLException batchExp = batchErrs.getFirst();
					ret.append("Error in SQL Batch: ").append(
							batchExp.getMessage()).append("\n");
					ret.append(listStackTraceElements(batchExp
							.getStackTrace(), SUBTRACESIZE));
				} else if (numBatchE > 1) {
					int i = 0;
					for (SQLException be : batchErrs) {
						i++;
						ret.append("Error in SQL Batch, ").append(i).append(
								" of ").append(numBatchE).append(": ").append(
								be.getMessage()).append("\n");
						ret.append(listStackTraceElements(be.getStackTrace(),
								SUBTRACESIZE));
					}
				}
			}
		}
		return ret.toString();
	}

	// Restrict large stack traces.
	private static final int SUBTRACESIZE = 15;

	/**********************
	 * Capture the stack trace information and list the objects.
	 * 
	 * @param stackTrace
	 * @param numRows
	 * @return
	 */
	private static String listStackTraceElements(
			StackTraceElement[] stackTrace, int numRows) {
		StringBuilder ret = new StringBuilder();
		int i;
		// Stops at the end of the trace or after numRows rows. For example, a 40-frame trace with
		// numRows 15 lists 15 frames, then "... 25 more".
		for (i = 0; i < stackTrace.length && i != numRows; i++) {
			StackTraceElement trc = stackTrace[i];
			ret.append(TAB).append("at ").append(trc.getClassName()).append(
					'(').append(trc.getFileName()).append(": ");
			int lineNum = trc.getLineNumber();
			// Any line number below 1 is printed as "Native Method", not only the negative value
			// that StackTraceElement uses for native frames.
			if (lineNum < 1) {
				ret.append("Native Method");
			} else {
				ret.append(lineNum);
			}
			ret.append(')');
			ret.append("\n");
		}
		// True only when the row limit ended the loop early.
		if (i < stackTrace.length) {
			ret.append(TAB).append("... ").append(stackTrace.length - i).append(
					" more").append("\n");
		}
		return ret.toString();
	}

	public AppenderAdapter() {
		setupLogging();
	}

	/**
	 * Static, so every instance after the first skips setupLogging.
	 */
	private static boolean setup = false;

	/*************
	 * Add the Quiet Appender to the root logger and remove the console logger
	 * as a more verbose appender that Maximo Db manager doesn't need.
	 */
	public static void setupLogging() {
		// Only setup once.
		if (setup) {
			return;
		}
		setup = true;
		Logger root = Logger.getRootLogger();

		// Collect all the appenders except the console ones.
		List<Appender> existingAppenders = new LinkedList<Appender>();
		@SuppressWarnings("unchecked")
		Enumeration<Appender> enumer = root.getAllAppenders();
		while (enumer.hasMoreElements()) {
			Appender a = enumer.nextElement();
			if (!(a instanceof ConsoleAppender)) {
				existingAppenders.add(a);
			}
		}
		// Detach the old appenders while the logger factory is set up.
		for (Appender ap : existingAppenders) {
			root.removeAppender(ap);
		}

		// Make sure the logger is up using the MXLoggerFactory's factory
		// override.
		MXLoggerFactory.getDBManageFactory();

		// Now, put all the old appenders back (except for the console ones).
		root.removeAllAppenders();
		for (Appender a : existingAppenders) {
			root.addAppender(a);
		}

		// Put in the QuietAppender
		root.addAppender(new QuietAppender());
	}
}
