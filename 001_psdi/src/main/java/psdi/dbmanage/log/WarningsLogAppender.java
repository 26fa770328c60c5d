/*
 * Writes warnings raised while scripts run to a warnings file, each headed by the name of the
 * script that was current. A "script.start" message sets that name, taking the first element when
 * the message is a String array. Warning messages are cast to MXExceptionWithDefault, turned into
 * text and appended. A "scriptapp.close" message closes the file. The file is opened on the first
 * warning, so a run without warnings creates none.
 */
package psdi.dbmanage.log;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

import psdi.dbmanage.Utility;

public class WarningsLogAppender {

	private File warningsFile;

	/**
	 * Null until the first warning opens it. If opening fails it stays null, and warnings are
	 * dropped.
	 */
	private PrintStream outFile;

	/**
	 * Null until a "script.start" message arrives, so earlier warnings are headed "Script null: ".
	 */
	private String currentScript;

	public WarningsLogAppender(File warningsFile) {
		this.currentScript = null;
		this.warningsFile = warningsFile;
		this.outFile = null;
	}

	public void close() {
		if (outFile != null) {
			outFile.close();
		}
	}

	public void doAppend(LoggingEvent event) {
		String loggerName = event.getLoggerName();
		Level level = event.getLevel();
		Object msg = event.getMessage();

		if ("script.start".equals(loggerName)) {
			if (msg instanceof String[]) {
				String[] scripts = (String[]) msg;
				currentScript = scripts[0];
			} else {
				currentScript = msg.toString();
			}
		} else if ("statement".equals(loggerName) && level.isGreaterOrEqual(Level.WARN) || "scriptapp.warning.log.only".equals(loggerName)) {
			MXExceptionWithDefault mxe = (MXExceptionWithDefault)msg;
			String warnText = Utility.getTextForException(mxe);
			openWarningsFile();
			if (outFile == null) {
				return;
			}
			outFile.append("Script " + currentScript + ": ").println();
			outFile.append(warnText).println();
			outFile.println();
			// Flushed after each warning so the file holds everything written so far, even if
			// close is never called.
			outFile.flush();
		} else if ("scriptapp.close".equals(loggerName)) {
			close();
		}
	}

	public void info(String loggerName, Object msg) {
		if ("script.start".equals(loggerName)) {
			if (msg instanceof String[]) {
				String[] scripts = (String[]) msg;
				currentScript = scripts[0];
			} else {
				currentScript = msg.toString();
			}
		} else if ("scriptapp.warning.log.only".equals(loggerName)) {
			// Info calls write only messages from the warning-only logger; info from "statement"
			// is ignored.
			MXExceptionWithDefault mxe = (MXExceptionWithDefault) msg;
			String warnText = Utility.getTextForException(mxe);
			openWarningsFile();
			if (outFile == null) {
				return;
			}
			outFile.append("Script " + currentScript + ": ").println();
			outFile.append(warnText).println();
			outFile.println();
			outFile.flush();
		} else if ("scriptapp.close".equals(loggerName)) {
			close();
		}
	}

	public void warn(String loggerName, Object msg) {
		if ("script.start".equals(loggerName)) {
			if (msg instanceof String[]) {
				String[] scripts = (String[]) msg;
				currentScript = scripts[0];
			} else {
				currentScript = msg.toString();
			}
		} else if ("statement".equals(loggerName) || "scriptapp.warning.log.only".equals(loggerName)) {
			// Here any "statement" message counts, since the call itself is at warning level.
			MXExceptionWithDefault mxe = (MXExceptionWithDefault)msg;
			String warnText = Utility.getTextForException(mxe);
			openWarningsFile();
			if (outFile == null) {
				return;
			}
			outFile.append("Script " + currentScript + ": ").println();
			outFile.append(warnText).println();
			outFile.println();
			outFile.flush();
		} else if ("scriptapp.close".equals(loggerName)) {
			close();
		}
		
	}

	private void openWarningsFile() {
		if (outFile == null) {
			try {
				// FileOutputStream truncates an existing file, but this runs at most once per
				// instance because outFile is never reset to null.
				outFile = new PrintStream(new FileOutputStream(warningsFile));
			} catch (IOException e) {
				System.out.println("Unable to open warnings file!");
			}
		}
	}
}
