/*
 * Keeps the last 1000 non-empty log entries of a database update run in a ring buffer, and on
 * close writes them oldest first to a summary log file. Each call is passed to an appender that
 * prints into an in-memory byte stream. The text it produced is read back, the stream is cleared,
 * and the text is stored at the current ring slot. A second appender, when given, also receives
 * info, warn and error messages directly. A logger name of "scriptapp.close" closes the appender
 * instead of logging.
 */
package psdi.dbmanage.log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import psdi.tools.ScriptFileUtility;

public class SummaryLogAppender {

	/**
	 * Prints into byout, so its output for a single call can be read back and buffered.
	 */
	DBChangeLogAppender dbCLAdpt = null;
	/**
	 * Null when built by the three-argument constructor; doAppend never forwards to it.
	 */
	DBChangeLogAppender dbCLApp = null;
	/**
	 * Next ring slot to fill, from 0 to 999. After wrapping, it is also the slot holding the
	 * oldest entry.
	 */
	int eventsCounter = 0;
	/**
	 * Set once 1000 entries have been stored and never cleared; from then on, slots are
	 * overwritten instead of appended.
	 */
	boolean bufferLimitReached = false;
	String outdir;
	String updateDBLogFileName;

	/**
	 * Reset after every call, so each read holds only that call's output.
	 */
	ByteArrayOutputStream byout;

	ArrayList<String> logEntries;

	final int BUFFER_SIZE = 1000;

	private String version;

	String infoDBDriver = null;

	public SummaryLogAppender(String outdir, String updateDBLogFileName,	String version) throws Exception {		
		
		this.outdir = outdir;
		this.updateDBLogFileName = updateDBLogFileName;
		this.version = version;
		byout = new ByteArrayOutputStream();
		{
			PrintStream out = null;

			out = new PrintStream(byout);

			dbCLAdpt = new DBChangeLogAppender(out);
			dbCLApp = null;
			logEntries = new ArrayList<String>(BUFFER_SIZE);
		}
	}
	
	public SummaryLogAppender(String outdir, String updateDBLogFileName,	String version, PrintStream updatedbOut) throws Exception {		
		
		this.outdir = outdir;
		this.updateDBLogFileName = updateDBLogFileName;
		this.version = version;
		byout = new ByteArrayOutputStream();
		{
			PrintStream out = null;

			out = new PrintStream(byout);

			dbCLAdpt = new DBChangeLogAppender(out);
			dbCLApp = new DBChangeLogAppender(updatedbOut);
			logEntries = new ArrayList<String>(BUFFER_SIZE);
		}
	}
	
	
	/**
	 * Constructor for the MAXDoctor class appender
	 * In this way we have a summary
	 * @param outdir
	 * @param outStream
	 * @throws Exception
	 */
	public SummaryLogAppender(String outdir,  PrintStream outStream) throws Exception {		
		
		// Leaves updateDBLogFileName and version null, so close writes no summary file for this
		// instance.
		this.outdir = outdir;
		byout = new ByteArrayOutputStream();
		{
			PrintStream out = null;

			out = new PrintStream(byout);

			dbCLAdpt = new DBChangeLogAppender(out);
			dbCLApp = new DBChangeLogAppender(outStream);
			logEntries = new ArrayList<String>(BUFFER_SIZE);
		}
	}
	

	public void setIncludingQueries(boolean includingQueries) {
		dbCLAdpt.setIncludingQueries(includingQueries);
	}

	public void doAppend(LoggingEvent event) {
		String loggerName = event.getLoggerName();
		if ("scriptapp.close".equals(loggerName)) {
			close();
			return;
		}
		
		dbCLAdpt.doAppend(event);
		// Empty means dbCLAdpt printed nothing for this event, so nothing is stored and the
		// counter does not move.
		String entryLog = byout.toString();

		if(entryLog.equals("")){
			byout.reset();
			return;
		}
		
		// Cleared before storing so the next read does not repeat this text.
		byout.reset();

		storeEntryLog(eventsCounter, entryLog);

		eventsCounter++;

		// The counter is reset at 1000 and never passes it, so this is true only when the 1000th
		// entry has just been stored; the next entry then goes back to slot 0.
		if(eventsCounter/BUFFER_SIZE==1){

			bufferLimitReached = true;
			eventsCounter = 0;
		}		
	}

	public void info(String loggerName, Object msg) {
		if ("scriptapp.close".equals(loggerName)) {
			close();
			return;
		}
		
		dbCLAdpt.info(loggerName, msg);
		// Only the in-memory appender's output is buffered; the second appender writes straight to
		// its own stream.
		if (dbCLApp != null) {
			dbCLApp.info(loggerName, msg);
		}
		String entryLog = byout.toString();

		if(entryLog.equals("")){
			byout.reset();
			return;
		}
		byout.reset();
		storeEntryLog(eventsCounter, entryLog);
		eventsCounter++;
		if(eventsCounter/BUFFER_SIZE==1){
			bufferLimitReached = true;
			eventsCounter = 0;
		}		
	}

	public void error(String loggerName, Object msg) {
		if ("scriptapp.close".equals(loggerName)) {
			close();
			return;
		}
		dbCLAdpt.error(loggerName, msg);
		if (dbCLApp != null) {
			dbCLApp.error(loggerName, msg);
		}
		String entryLog = byout.toString();

		if(entryLog.equals("")){
			byout.reset();
			return;
		}
		byout.reset();

		storeEntryLog(eventsCounter, entryLog);

		eventsCounter++;

		if(eventsCounter/BUFFER_SIZE==1){
			bufferLimitReached = true;
			eventsCounter = 0;
		}		
	}

	public void warn(String loggerName, Object msg) {
		if ("scriptapp.close".equals(loggerName)) {
			close();
			return;
		}
		dbCLAdpt.warn(loggerName, msg);
		if (dbCLApp != null) {
			dbCLApp.warn(loggerName, msg);
		}
		String entryLog = byout.toString();

		if(entryLog.equals("")){
			byout.reset();
			return;
		}
		byout.reset();

		storeEntryLog(eventsCounter, entryLog);

		eventsCounter++;

		if(eventsCounter/BUFFER_SIZE==1){
			bufferLimitReached = true;
			eventsCounter = 0;
		}
	}

	/**
	 * The summary file is written only when an update log file name was supplied.
	 */
	public void close() {			
		dbCLAdpt.close();
		if(updateDBLogFileName!=null){
			createSummaryLogFile();
		}
	}

	/**
	 * Before wrapping, the index always equals the list size, so add appends. After wrapping, set
	 * replaces the oldest entry.
	 */
	private void storeEntryLog(int eventsCounter, String entryLog) {

		if(bufferLimitReached == false){
			logEntries.add(eventsCounter, entryLog);
		}else{
			logEntries.set(eventsCounter, entryLog);
		}
	}

	/**
	 * Sets the database driver information written to the summary log file.
	 * @param infoDBDriverVersion
	 */
	public void setDBDriverInfo(String infoDBDriverVersion) {
		this.infoDBDriver = infoDBDriverVersion;		 
	}

	/**
	 * The first ".log" in the name is replaced. For example, "myUpdateDB.log" gives
	 * "myUpdateDBSummary.log"; a name without ".log" stays unchanged.
	 */
	private void createSummaryLogFile() {

		//create prinStream myUpdateDB.log --> modify it renaming it as myUpdateDBSummary.log
		String summaryLogFile = this.updateDBLogFileName.replaceFirst("\\.log", "Summary.log");
		try {
			File summaryFile = ScriptFileUtility.openLogFile(this.outdir, summaryLogFile);
			//a construct a print Stream
			PrintStream outFile = new PrintStream(summaryFile);

			outFile.println(this.version);

			// The driver line is written only after the buffer has wrapped and at least one entry
			// has been stored since.
			if(infoDBDriver!=null && bufferLimitReached==true && eventsCounter>0){
				outFile.println(this.infoDBDriver);
			}

			// Wrapped output starts at the oldest slot. After 1005 entries the counter is 5, so
			// slots 5 to 999 (entries 6 to 1000) print first, then slots 0 to 4 (entries 1001 to
			// 1005).
			if(bufferLimitReached==false){
				for(int i=0; i<=eventsCounter-1; i++){
					outFile.print(this.logEntries.get(i));
				}
			}else{
				//hereBuffer is filled completely
				for(int i=eventsCounter; i<BUFFER_SIZE;i++){
					outFile.print(this.logEntries.get(i));
				}	
				for(int i=0; i<=eventsCounter-1; i++){
					outFile.print(this.logEntries.get(i));
				}
			}
			outFile.close();

		} catch (FileNotFoundException ex) {
			// A file that cannot be opened is only logged; close still returns normally.
			Logger.getLogger("scriptapp").info("Failed to create summary log file");
		}

	}	

}
