package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXParseException;

import psdi.configure.Util;
import psdi.dbmanage.ScriptRun;
import psdi.dbmanage.StatementFactory;
import psdi.dbmanage.log.SummaryLogAppender;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A database change script holding a list of change statements.
 */
public class Script extends ChangeStatement {

	/**
	 * Resolves script.dtd for the validating parsers below.
	 */
	private static EntityResolver specialEntityResolver = new ScriptDTDFinder();

	protected ScriptRun scriptRun;

	public static final String NODENAME = "script";

	private Vector<ChangeStatement> changeStatements;

	public static final String statements = "statements";

	public static final String description = "description";

	/**
	 * Logger name used for script application messages.
	 */
	public static final String ScriptApp = "scriptapp";

	/**
	 * Writes a summary progress report to an information log.
	 */
	private static SummaryLogAppender summaryLogAppender = null;

	/**
	 * Call when starting to execute a statement
	 */
	public static final String ScriptStatement = "script.statement";

	/**
	 * Call when a statement is done executing, passes true if it completed
	 * without error and false otherwise.
	 */
	public static final String ScriptStatementComplete = "script.statement.executed";
	/**
	 * Reads and parses a script.
	 * <p/>
	 * UTF-8 charset encoding is used to read the script.
	 * 
	 * @param scriptFile
	 * @return The script information.
	 */
	public static Script loadScriptFile(File scriptFile) throws MXException {
		try {
			try {
				// true makes the parser validate against the DTD the document names.
				SAXBuilder builder = new SAXBuilder(true);
				builder.setEntityResolver(specialEntityResolver);
				Document inDoc = builder.build(scriptFile);
				Element readScript = inDoc.getRootElement();
				return new Script(readScript);
			} catch (JDOMException je) {
				// On bad XML characters, read the script text, remove the
				// bad characters and reparse it.
				if (je.getCause() instanceof SAXParseException) {
					// Only SAX parse errors get the cleanup retry; other JDOM errors fail at once.
					String scriptText = Util.getFileText(new FileInputStream(scriptFile));
					return loadScriptTextRetry(scriptText);
				} else {
					throw new MXExceptionWithDefault("scriptrun", "LoadScriptError", "Unable to load script.", je,
							new Object[0]);
				}
			}
		} catch (java.io.IOException e) {
			// check if e==IOException: Invalid UTF-8 sequence
			// this could be due to inconsistent charset encoding of a script
			if (e.getMessage().indexOf("UTF-8 sequence") > 0) {
				// The encoding hint is logged only when an appender is set; the exception is
				// thrown either way.
				if (summaryLogAppender != null) {
					summaryLogAppender.error("scriptapp",
							"Please check the charset encoding of file "
									+ scriptFile.getName() + " - it should be UTF-8.");
				}
				throw new MXExceptionWithDefault("scriptrun", "LoadScriptError",
						"Unable to load script. Please check if the charset encoding of the file is UTF-8.", e,
						new Object[0]);
			} else {
				throw new MXExceptionWithDefault("scriptrun", "LoadScriptError", "Unable to load script.", e,
						new Object[0]);
			}
		}
	}

	/*************************************************************************
	 * Reads and parses a script.for XML parse retry
	 */
	private static Script loadScriptTextRetry(String scriptText) throws MXException {
		// A failure after cleanup is not retried again; it is wrapped as a LoadScript error.
		scriptText = removeControlCharacters(scriptText);
		try {
			SAXBuilder builder = new SAXBuilder(true);
			builder.setEntityResolver(specialEntityResolver);
			StringReader sr = new StringReader(scriptText);
			Document inDoc = builder.build(sr);
			Element readScript = inDoc.getRootElement();
			return new Script(readScript);
		} catch (Exception e) {
			throw new MXExceptionWithDefault("dbchange", "LoadScript", "Unable to load script.", e);
		}
	}

	/**
	 * Sets the appender that receives the summary progress report.
	 * 
	 * @param logger
	 */
	public void setLogAppender(SummaryLogAppender logger) {
		// The appender is static, so setting it on any script replaces it for every script.
		summaryLogAppender = logger;
	}

	/**
	 * Replaces characters 25, 28 and 29, which XML 1.0 does not allow, with spaces, and escapes
	 * every "&" not already followed by "amp;". Example: "a & b" becomes "a &amp; b", and "&lt;"
	 * becomes "&amp;lt;".
	 */
	private static String removeControlCharacters(String scriptText) {
		char[] scriptChar = scriptText.toCharArray();
		StringBuffer fixedScript = new StringBuffer();
		for (int i = 0; i < scriptChar.length; ++i) {
			if (scriptChar[i] == (char) 25 || scriptChar[i] == (char) 28 || scriptChar[i] == (char) 29) {
				fixedScript.append(' ');
			} else if (scriptChar[i] == '&'
					&& (scriptChar.length - i < 5 || scriptChar[i + 1] != 'a' || scriptChar[i + 2] != 'm'
							|| scriptChar[i + 3] != 'p' || scriptChar[i + 4] != ';')) {
				// The length check comes first, so an "&" in the last four characters is escaped
				// without reading past the end.
				fixedScript.append(scriptChar[i]).append("amp;");
			} else {
				fixedScript.append(scriptChar[i]);
			}
		}
		return fixedScript.toString();
	}

	/**
	 * Reads and parses a script.
	 * 
	 * @param scriptText
	 * @return The script information.
	 */
	public static Script loadScriptText(String scriptText) throws MXException {
		try {
			SAXBuilder builder = new SAXBuilder(true);
			builder.setEntityResolver(specialEntityResolver);
			StringReader sr = new StringReader(scriptText);
			Document inDoc = builder.build(sr);
			Element readScript = inDoc.getRootElement();
			return new Script(readScript);
		} catch (JDOMException je) {
			// Any JDOM error from text gets one retry on the cleaned text, unlike loadScriptFile,
			// which retries only SAX parse errors.
			return loadScriptTextRetry(scriptText);
		} catch (Exception e) {
			throw new MXExceptionWithDefault("dbchange", "LoadScript", "Unable to load script.", e);
		}
	}

	/**
	 * Create as specific type of change statement.
	 */
	public Script(Element fromElement) throws MXException {
		super(NODENAME, null, fromElement);
		// A script is its own root script.
		script = this;
		changeStatements = new Vector<ChangeStatement>();

		// A null element builds an empty script with description and statements children, as
		// createFromSQLScript uses.
		if (fromElement == null) {
			addChild(description);
			addChild(statements);
		} else {
			Element statNode = fromElement.getChild(statements);
			List children = statNode.getChildren();
			Iterator i = children.iterator();
			// Statements are kept in document order, which is the order run executes them.
			while (i.hasNext()) {
				Element stat = (Element) i.next();
				ChangeStatement nextStatement = StatementFactory.createStatement(this, stat);
				changeStatements.add(nextStatement);
			}
		}
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "Script " + getString("name") + " written by " + getString("author") + " has " + changeStatements.size()
				+ " statements." + "\n" + getContent(description);
	}

	public void validate() throws Exception {
		String name = getString("name");
		// A missing or empty name fails validation.
		if (name == null || name.equals("")) {
			throw new Exception("Script needs a name");
		}
	}

	public Vector<ChangeStatement> getChangeStatements() {
		return changeStatements;
	}

	public void setChangeStatements(Vector<ChangeStatement> statements) {
		changeStatements = statements;
	}

	public void setScriptRun(ScriptRun scriptRun) {
		this.scriptRun = scriptRun;
	}

	/**
	 * Run a script.
	 */
	public void run() throws Exception {
		run(null, null);
	}

	/**
	 * Run a script.
	 */
	public void run(Integer startFromStatement, Integer startFfLine) throws Exception {
		Iterator<ChangeStatement> i = changeStatements.iterator();
		lastGoodStatement = 0;

		// Skips the first startFromStatement statements, counting them as already good.
		if (startFromStatement != null) {
			while (i.hasNext() && lastGoodStatement < startFromStatement.intValue()) {
				++lastGoodStatement;
				i.next();
			}

			// A nonzero startFfLine resumes the next statement partway; a freeform statement
			// restarts from that line. A statement must remain after the skip, or next throws
			// NoSuchElementException.
			if (startFfLine != null && startFfLine.intValue() != 0) {
				ChangeStatement nextStatement = i.next();
				if (nextStatement instanceof FreeFormStatement) {
					((FreeFormStatement) nextStatement).setStartFromLastGood(startFfLine);
				}
				runStatement(nextStatement);
				// statement will have incremented lastGoodStatement.
			}
		}

		while (i.hasNext()) {
			ChangeStatement nextStatement = i.next();

			runStatement(nextStatement);
			// statement will have incremented lastGoodStatement.
		}
		getConnection().scriptComplete();
	}

	/**
	 * Run a statement within a script, success or fail.
	 */
	private void runStatement(ChangeStatement nextStatement) throws Exception {
		// Stays FALSE if run or commit throws, so the completion event reports failure.
		Boolean statementExecuted = Boolean.FALSE;

		try {

			// The start event reaches the summary log before the statement runs.
			if (summaryLogAppender != null) {
				summaryLogAppender.info(ScriptStatement, nextStatement);
			}

			nextStatement.run();
			// Each statement is committed on its own before lastGoodStatement advances, so after a
			// failure getLastGoodStatement() is the index of the failing statement and can be
			// passed as startFromStatement to resume there.
			getConnection().commit();
			++lastGoodStatement;
			statementExecuted = Boolean.TRUE;
		} finally {
			// The completion event is sent even when the statement throws; the exception still
			// propagates.
			if (summaryLogAppender != null) {
				summaryLogAppender.info(ScriptStatementComplete, statementExecuted);
			}
		}
	}

	private int lastGoodStatement = 0;
	private int lastGoodFfLine = 0;

	public int getLastGoodFfLine() {
		return lastGoodFfLine;
	}

	public void setLastGoodFfLine(int lastGoodFfLine) {
		this.lastGoodFfLine = lastGoodFfLine;
	}

	public int getLastGoodStatement() {
		return lastGoodStatement;
	}

	public void saveToDir(File saveFile) throws Exception {
		Element rep = script.getElement();
		OutputStream fileout = new java.io.BufferedOutputStream(new java.io.FileOutputStream(saveFile));
		writeScript(rep, fileout);
	}

	/**
	 * Writes the script, removing the for_demo_only attribute if FALSE.
	 */
	private void writeScript(Element rep, OutputStream fileout) {
		Boolean demoFlag = getBooleanObject("for_demo_only");
		// Only an explicit FALSE is removed, and from the script's own element, so the script
		// stays changed after saving.
		if (demoFlag != null && demoFlag.equals(Boolean.FALSE))
			script.getElement().removeAttribute("for_demo_only");

		PrintStream ps = new PrintStream(fileout);
		// The declaration and DOCTYPE go ahead of the statements so the saved text can be reloaded
		// by the validating parser.
		ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		ps.println("<!DOCTYPE script SYSTEM \"script.dtd\">");

		StatementFactory.writeStatements(fileout, rep);
	}

	public String saveToText() {
		Element rep = script.getElement();
		ByteArrayOutputStream sw = new ByteArrayOutputStream();
		writeScript(rep, sw);
		return sw.toString();
	}

	/**
	 * Count the statements in a script.
	 */
	public int countStatements() {
		return changeStatements.size();
	}

	/**
	 * Return the n'th statement in a script.
	 */
	public ChangeStatement getStatement(int n) {
		return changeStatements.get(n);
	}

	/**
	 * Clear all the statements so we can reload them.
	 */
	public void clearStatements() {
		// The list and the statements element are replaced together so they stay in step.
		changeStatements = new Vector<ChangeStatement>();
		toElement().removeChild(statements);
		addChild(statements);
	}

	/**
	 * Add a new statement of some type.
	 * 
	 * @param nodeType
	 */
	public ChangeStatement addStatement(String nodeType) throws MXException {
		ChangeStatement statement = StatementFactory.createStatement(script, nodeType);
		// Added to both the list and the statements element so running and saving see the same
		// statements.
		changeStatements.add(statement);
		Element statementsNode = script.toElement().getChild(statements);
		statementsNode.addContent(statement.toElement());
		return statement;
	}

	/**
	 * Wraps plain SQL text as one freeform statement targeting "all".
	 */
	public static Script createFromSQLScript(String scriptFileName, String sqlScriptText) throws MXException {
		Script script = new Script(null);
		String description;
		if (scriptFileName == null) {
			description = "script";
		} else {
			description = "script file " + scriptFileName;
		}
		script.getChild(Script.description).setText(description);
		ChangeStatement freeformStatement = script.addStatement("freeform");
		freeformStatement.set(Script.description, description);
		StatementElement sql = freeformStatement.addChild("sql");
		sql.set("target", "all");
		// Blank or whitespace-only text is rejected with NoSQLText.
		if (sqlScriptText.trim().length() == 0) {
			throw new MXSystemException("dbchange", "NoSQLText");
		}
		try {
			sql.setText(sqlScriptText);
		} catch (IllegalDataException e) {
			sql.setText(removeControlCharacters(sqlScriptText));
		}
		return script;
	}
}
