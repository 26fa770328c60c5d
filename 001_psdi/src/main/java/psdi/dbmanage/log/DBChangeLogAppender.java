/*
 * Writes the log of database script runs to a print stream, choosing layout and prefix from the
 * logger name each message arrives under. Each of the four entry points (doAppend for log4j
 * events, and info, error and warn, which take a logger name and message) first offers the message
 * to a LogSQL built on the same stream and stops if it reports the message handled. Otherwise it
 * branches on the logger name; names matching no branch write nothing. Throwables become text
 * through getMsg: at ERROR and above, listException adds stack frames and causes; below ERROR only
 * the message is shown.
 */
package psdi.dbmanage.log;

import com.ibm.tivoli.maximo.dbmanage.LogSQL;
import com.ibm.tivoli.maximo.dbmanage.MaximoMessage;
import com.ibm.tivoli.maximo.dbmanage.connection.MTContext;
import com.ibm.tivoli.maximo.dbmanage.connection.MTSQLException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

import psdi.util.DoubleKey;

public class DBChangeLogAppender {

	/**
	 * Prefix for non-error lines, so they read as SQL line comments in the log.
	 */
	private static final String commentFlag = "-- "; 
	/**
	 * Target of every write, replaced only together with logSQl so both always write to the same
	 * stream.
	 */
	private PrintStream outFile;
	private LogSQL logSQl;
	private static final String TAB = "\t";
	/**
	 * Frame limit for each nested cause and each chained SQL or context error; the top throwable
	 * from listException(Throwable) has no limit.
	 */
	private static final int SUBTRACESIZE = 15;
	
	/**
	 * Deleting first means the log always starts empty; an unopenable path fails here with an
	 * IOException.
	 */
	public DBChangeLogAppender(File logFile) throws IOException {
		if(logFile.exists()) {
			logFile.delete();
		}
		this.outFile = new PrintStream(logFile); 
		this.logSQl = new LogSQL(outFile);
	}

	/**
	 * The caller's stream is adopted as is, and close() will close it too.
	 */
	public DBChangeLogAppender(PrintStream printStream) {
		this.outFile = printStream;
		this.logSQl = new LogSQL(outFile);
	}

	/**
	 * A new LogSQL is built for the new stream, so a setting made earlier through
	 * setIncludingQueries stays on the replaced LogSQL and must be made again.
	 */
	public void setPrintStream(PrintStream printStream) {
		this.outFile = printStream;
		this.logSQl = new LogSQL(outFile);
	}


	/**
	 * Applies only to the current LogSQL; the next setPrintStream replaces it.
	 */
	public void setIncludingQueries(boolean includingQueries) {
		this.logSQl.setIncludingQueries(includingQueries);
	}

	//TODO: move this to general Utility class for MXException
	public static String listException(Throwable t){
		// Passing -1 means no frame limit, since the frame index in listStackTraceElements starts
		// at 0 and never equals -1.
		return listException(t, -1);
	}
	
	/**
	 * Builds the message line, then the frames, then one of three tails: a cause (recursively,
	 * with a 15-frame limit), the per-context errors of an MTSQLException, or the chained next
	 * exceptions of a SQLException. A cause takes precedence, so a SQLException that has one never
	 * lists its next-exception chain.
	 */
	private static String listException(Throwable t, int numStackRows){
		
		StringBuilder ret = new StringBuilder();
		
		// A null throwable yields an empty string.
		if(t != null){
			Throwable sub;
			
			ret.append(MaximoMessage.getMaximoMessage().getMessage(t)).append("\n");
			ret.append(listStackTraceElements(t.getStackTrace(), numStackRows));
			
			// Recursion goes down the whole cause chain, each level capped at SUBTRACESIZE frames.
			if( (sub = t.getCause()) != null){
				ret.append("Caused by: ");
				ret.append(listException(sub, SUBTRACESIZE));
			} else if(t instanceof MTSQLException){
				MTSQLException mse = (MTSQLException)t;
				
				List<DoubleKey<MTContext, SQLException>> errors = mse.getExceptionsWithContext();
				
				// One error prints "[Context X] message"; three print "[Error in Context X, 1 of
				// 3: message", then "2 of 3" and "3 of 3", each followed by up to 15 frames.
				int numErr = errors.size();
				if(numErr == 1){//print normal
					DoubleKey<MTContext, SQLException> error = errors.get(0);
					MTContext context = error.getFirstKey();
					SQLException er = error.getSecondKey();
					
					ret.append("[Context ").append(context).append("] ").append(er.getMessage()).append("\n");
					ret.append(listStackTraceElements(er.getStackTrace(), SUBTRACESIZE));
				} else {
					//number the errors with a simple incrementing counter
					int i = 0;
					for (DoubleKey<MTContext, SQLException> error : errors){
						i++;
						SQLException er = error.getSecondKey();
						
						ret.append("[Error in Context " +error.getFirstKey() +", "
								).append(i).append(" of ").append(numErr).append(
										": ").append(er.getMessage()).append("\n");
						ret.append(listStackTraceElements(er.getStackTrace(), SUBTRACESIZE));
					}
				}
			} else if(t instanceof SQLException){
				/*
				 * Print the entire batch error list. If there is a single error 
				 * listed in the batch, print out the one message. Otherwise, print a
				 * list of all exceptions.
				 */
				
				SQLException se = (SQLException)t;
				// The chain starts at getNextException, so the SQLException itself is not counted;
				// with no chained exceptions nothing more is appended.
				LinkedList<SQLException> batchErrs = new LinkedList<SQLException>();
				for( SQLException chainedExp = se.getNextException(); chainedExp != null; chainedExp = chainedExp.getNextException()){
					batchErrs.add(chainedExp);
				}
				int numBatchE = batchErrs.size();
				// A single chained error is shown without numbering; more than one are numbered "1
				// of n" onward.
				if(numBatchE == 1){
					SQLException batchExp = batchErrs.getFirst();
					ret.append("Error in SQL Batch: ").append(batchExp.getMessage()).append("\n");
					ret.append(listStackTraceElements(batchExp.getStackTrace(), SUBTRACESIZE));
				} else if(numBatchE > 1){
					int i = 0;
					for(SQLException be : batchErrs){
						i++;
						ret.append("Error in SQL Batch, ").append(i)
							.append(" of ").append(numBatchE)
							.append(": ").append(be.getMessage()).append("\n");
						ret.append(listStackTraceElements(be.getStackTrace(), SUBTRACESIZE));
					}
				}
			}
		}
		
		return ret.toString(); 
	}

	/**
	 * A numRows of zero or more caps the frames printed; a negative value prints all. For example,
	 * 20 frames with numRows 15 print 15 lines and then "... 5 more".
	 */
	private static String listStackTraceElements(StackTraceElement[] stackTrace, int numRows){
		StringBuilder ret = new StringBuilder();
		int i = 0;
		
		for(; i < stackTrace.length; i++) {
			
			if(i == numRows){
				break;
			}
			
			//print `	at java.lang.String(String.java: 234)`
			StackTraceElement trc = stackTrace[i];
			ret.append(TAB) 					// \t
			.append("at ")
			.append(trc.getClassName())		// java.lang.String
			.append('(')
			.append(trc.getFileName())		// String.java
			.append(": ");
						
			int lineNum = trc.getLineNumber();
			// StackTraceElement reports a negative line number when none is known or the method is
			// native; any value below 1 is shown as "Native Method".
			if(lineNum < 1){
				ret.append("Native Method");
			} else {
				ret.append(lineNum);			// 234
			}
			ret.append(')');
			ret.append("\n");
		}
		
		// The index stops short of the array length only through the break, so the remaining count
		// is length minus numRows.
		if(i < stackTrace.length){//number not printed reached
			ret.append(TAB)
				.append("... ")
				.append(stackTrace.length-i) //i == numRows, exactly how many to the printed
				.append(" more").append("\n");
		}
		return ret.toString();
	}
	
	/**
	 * Turns a Throwable into its message text, with stack trace for ERROR and above.
	 */
	protected Object getMsg(Object msg, org.apache.log4j.Level level) {

		// Non-Throwable messages, including null, are returned unchanged and later printed through
		// their toString.
		Object ret = msg;

		if (msg instanceof Throwable) {
			// ERROR and FATAL get the full listing with stack frames; lower levels get only the
			// resolved message text.
			if (level.isGreaterOrEqual(Level.ERROR)) {
				ret = listException((Throwable)msg);
			} else {
				ret = MaximoMessage.getMaximoMessage().getMessage((Throwable)msg);
			}
		} 
		
		return ret;
	}


	/**
	 * A PrintStream never throws IOException, so writes after close fail silently instead of
	 * raising an error.
	 */
	public void close() {
		outFile.close();
	}

	/**
	 * Entry point for log4j events: the event's own level decides the prefix and how much of a
	 * throwable is shown.
	 */
	public void doAppend(LoggingEvent event) {
		String loggerName = event.getLoggerName();
		Level level = event.getLevel();
		Object msg = event.getMessage();

		// When LogSQL takes the event, nothing else is written for it.
		if(logSQl.doAppend(event)){
			return;
		}
		
		if ("script.run".equals(loggerName)) {
			msg = getMsg(msg, level);
			
			if (level.isGreaterOrEqual(Level.ERROR)) {
				outFile.println("ERROR: " + msg);
			} else {
				outFile.println(commentFlag + msg);
			}
			outFile.flush();
		}
		
		else if ("script.start".equals(loggerName)) {
			// The fixed run of spaces indents the start line under the product header.
			outFile.append("              ");
			if(msg instanceof String){
				outFile.println("Calling the script file : " + msg + " " + new Date());
			}else{
				// A non-String message must be a String array with the file name at index 0 and
				// its type at index 1. For example, {"a.dbc", "dbc"} prints "Calling the dbchange
				// file : a.dbc" followed by the current date; the array's second entry is
				// overwritten with "dbchange".
				String[] data = (String[]) msg;
				if (data[1].equals("dbc")) {
					data[1] = "dbchange";
				}
				outFile.println("Calling the " + data[1] + " file : " + data[0] + " " + new Date());
			}
			outFile.println("    -------------------------------------------------------------------");
			outFile.flush();
		}

		else if ("script.statement".equals(loggerName)) {
			//anything of importance related to individual sql statements is logged as a pure comment.
			outFile.println("/*");
			// Wrapped in a block comment so statement notes stay separate from the "-- " comment
			// lines.
			outFile.append(" * ").println(msg);
			outFile.println(" */");
			outFile.flush();
		}

		else if ("statement".equals(loggerName)) {
			msg = getMsg(msg, level);
			// The message must be non-null here, since toString is called on it directly.
			outFile.append("// ").append(msg.toString()).println();
			outFile.flush();
		}

		else if ("scriptapp.close".equals(loggerName)) {
			close();
		}

		else if ("scriptapp".equals(loggerName)) {
			msg = getMsg(msg, level);
			
			if (level.isGreaterOrEqual(Level.ERROR)) {
				outFile.println("ERROR: " + msg);
				// Besides the message, a throwable attached to the event is written as a second
				// ERROR line with the same ERROR-level formatting.
				if (event.getThrowableInformation() != null && event.getThrowableInformation().getThrowable() != null) {
					Throwable t = event.getThrowableInformation().getThrowable();
					Object msg1 = getMsg(t, level);
					outFile.println("ERROR: " + msg1);
				}
			} else {
				outFile.append(commentFlag).println(msg);
			}
			outFile.flush();
		}

		else if ("scriptapp.comment".equals(loggerName)) {
			msg = getMsg(msg, level);
			outFile.append(commentFlag).println(msg);
			outFile.flush();
		}
		
		else if ("product.start".equals(loggerName)) {
			// The message must be an Object array of at least six entries: product, first and last
			// script number, file version, variable name and product directory; this branch does
			// not flush.
			Object[] params = (Object[]) msg;
			outFile.append("Running scripts for product: ").append(params[0].toString())
			.append(" from #").append(params[1].toString())
			.append(" to #").append(params[2].toString())
			.append(", fileVersion: ").append(params[3].toString())
			.append(", varName: ").append(params[4].toString())
			.append(", productDir: ").append(params[5].toString())
			.println();
		}
		
		else if ("scriptapp.redirect".equals(loggerName)) {
			// not include newline
			outFile.append(msg.toString());
		}
		else if ("scriptapp.redirect.line".equals(loggerName)) {
			// include newline
			outFile.println(msg);
		}

	}

	/**
	 * Same dispatch as doAppend with the level fixed at INFO, so throwables show only their
	 * message and every prefix is "-- ".
	 */
	public void info(String loggerName, Object msg) {

		// LogSQL is offered the message first, just as in doAppend.
		if(logSQl.info(loggerName, msg)){
			return;
		}
		
		if ("script.run".equals(loggerName)) {
			msg = getMsg(msg, Level.INFO);
			outFile.println(commentFlag + msg);
			outFile.flush();
		}
		
		else if ("script.start".equals(loggerName)) {
			outFile.append("              ");
			if(msg instanceof String){
				outFile.println("Calling the script file : " + msg + " " + new Date());
			}else{
				String[] data = (String[]) msg;
				if (data[1].equals("dbc")) {
					data[1] = "dbchange";
				}
				outFile.println("Calling the " + data[1] + " file : " + data[0] + " " + new Date());
			}
			outFile.println("    -------------------------------------------------------------------");
			outFile.flush();
		}

		else if ("script.statement".equals(loggerName)) {
			//anything of importance related to individual sql statements is logged as a pure comment.
			outFile.println("/*");
			outFile.append(" * ").println(msg);
			outFile.println(" */");
			outFile.flush();
		}

		else if ("statement".equals(loggerName)) {
			msg = getMsg(msg, Level.INFO);
			outFile.append("// ").append(msg.toString()).println();
			outFile.flush();
		}

		else if ("scriptapp.close".equals(loggerName)) {
			close();
		}

		else if ("scriptapp".equals(loggerName)) {
			msg = getMsg(msg, Level.INFO);
			outFile.append(commentFlag).println(msg);
			outFile.flush();
		}
		
		else if ("scriptapp.comment".equals(loggerName)) {
			msg = getMsg(msg, Level.INFO);
			outFile.append(commentFlag).println(msg);
			outFile.flush();
		}
		
		else if ("product.start".equals(loggerName)) {
			Object[] params = (Object[]) msg;
			outFile.append("Running scripts for product: ").append(params[0].toString())
			.append(" from #").append(params[1].toString())
			.append(" to #").append(params[2].toString())
			.append(", fileVersion: ").append(params[3].toString())
			.append(", varName: ").append(params[4].toString())
			.append(", productDir: ").append(params[5].toString())
			.println();
		}
		
		else if ("scriptapp.redirect".equals(loggerName)) {
			// not include newline
			outFile.append(msg.toString());
		}
		else if ("scriptapp.redirect.line".equals(loggerName)) {
			// include newline
			outFile.println(msg);
		}
	}

	/**
	 * Same dispatch with the level fixed at ERROR, so Throwables get their full listing with stack
	 * frames in every branch that calls getMsg.
	 */
	public void error(String loggerName, Object msg) {

		// The message goes to LogSQL through its info method before any branch is tried.
		if(logSQl.info(loggerName, msg)){
			return;
		}
		
		if ("script.run".equals(loggerName)) {
			msg = getMsg(msg, Level.ERROR);
			outFile.println("ERROR: " + msg);
			outFile.flush();
		}
		
		else if ("script.start".equals(loggerName)) {
			outFile.append("              ");
			if(msg instanceof String){
				outFile.println("Calling the script file : " + msg + " " + new Date());
			}else{
				String[] data = (String[]) msg;
				if (data[1].equals("dbc")) {
					data[1] = "dbchange";
				}
				outFile.println("Calling the " + data[1] + " file : " + data[0] + " " + new Date());
			}
			outFile.println("    -------------------------------------------------------------------");
			outFile.flush();
		}

		else if ("script.statement".equals(loggerName)) {
			//anything of importance related to individual sql statements is logged as a pure comment.
			outFile.println("/*");
			outFile.append(" * ").println(msg);
			outFile.println(" */");
			outFile.flush();
		}

		else if ("statement".equals(loggerName)) {
			msg = getMsg(msg, Level.ERROR);
			outFile.append("// ").append(msg.toString()).println();
			outFile.flush();
		}

		else if ("scriptapp.close".equals(loggerName)) {
			close();
		}


		else if ("scriptapp".equals(loggerName)) {
			// After this call a Throwable has already become a String, so the ERROR line carries
			// the full listing.
			msg = getMsg(msg, Level.ERROR);
			outFile.println("ERROR: " + msg);
			if (msg instanceof Throwable) {
				Object msg1 = getMsg(msg, Level.ERROR);
				outFile.println("ERROR: " + msg1);
			}
			outFile.flush();
		}
		
		else if ("scriptapp.comment".equals(loggerName)) {
			msg = getMsg(msg, Level.ERROR);
			outFile.append(commentFlag).println(msg);
			outFile.flush();
		}
		
		else if ("product.start".equals(loggerName)) {
			Object[] params = (Object[]) msg;
			outFile.append("Running scripts for product: ").append(params[0].toString())
			.append(" from #").append(params[1].toString())
			.append(" to #").append(params[2].toString())
			.append(", fileVersion: ").append(params[3].toString())
			.append(", varName: ").append(params[4].toString())
			.append(", productDir: ").append(params[5].toString())
			.println();
		}
		
		else if ("scriptapp.redirect".equals(loggerName)) {
			// not include newline
			outFile.append(msg.toString());
		}
		else if ("scriptapp.redirect.line".equals(loggerName)) {
			// include newline
			outFile.println(msg);
		}

	}

	/**
	 * Same dispatch with the level fixed at WARN, which is below ERROR, so throwables show only
	 * their message without stack frames.
	 */
	public void warn(String loggerName, Object msg) {

		if(logSQl.info(loggerName, msg)){
			return;
		}
		
		if ("script.run".equals(loggerName)) {
			msg = getMsg(msg, Level.WARN);
			// WARN prefix marks this line, unlike the "-- " prefix used by info for the same
			// logger.
			outFile.println("WARN: " + msg);
			outFile.flush();
		}
		
		else if ("script.start".equals(loggerName)) {
			outFile.append("              ");
			if(msg instanceof String){
				outFile.println("Calling the script file : " + msg + " " + new Date());
			}else{
				String[] data = (String[]) msg;
				if (data[1].equals("dbc")) {
					data[1] = "dbchange";
				}
				outFile.println("Calling the " + data[1] + " file : " + data[0] + " " + new Date());
			}
			outFile.println("    -------------------------------------------------------------------");
			outFile.flush();
		}

		else if ("script.statement".equals(loggerName)) {
			//anything of importance related to individual sql statements is logged as a pure comment.
			outFile.println("/*");
			outFile.append(" * ").println(msg);
			outFile.println(" */");
			outFile.flush();
		}

		else if ("statement".equals(loggerName)) {
			msg = getMsg(msg, Level.WARN);
			outFile.append("// ").append(msg.toString()).println();
			outFile.flush();
		}

		else if ("scriptapp.close".equals(loggerName)) {
			close();
		}


		else if ("scriptapp".equals(loggerName)) {
			msg = getMsg(msg, Level.WARN);
			outFile.println("WARN: " + msg);
			if (msg instanceof Throwable) {
				Object msg1 = getMsg(msg, Level.WARN);
				outFile.println("WARN: " + msg1);
			}
			outFile.flush();
		}
		
		else if ("scriptapp.comment".equals(loggerName)) {
			msg = getMsg(msg, Level.WARN);
			outFile.append(commentFlag).println(msg);
			outFile.flush();
		}
		
		else if ("product.start".equals(loggerName)) {
			Object[] params = (Object[]) msg;
			outFile.append("Running scripts for product: ").append(params[0].toString())
			.append(" from #").append(params[1].toString())
			.append(" to #").append(params[2].toString())
			.append(", fileVersion: ").append(params[3].toString())
			.append(", varName: ").append(params[4].toString())
			.append(", productDir: ").append(params[5].toString())
			.println();
		}
		
		else if ("scriptapp.redirect".equals(loggerName)) {
			// not include newline
			outFile.append(msg.toString());
		}
		else if ("scriptapp.redirect.line".equals(loggerName)) {
			// include newline
			outFile.println(msg);
		}
	}
	
}
