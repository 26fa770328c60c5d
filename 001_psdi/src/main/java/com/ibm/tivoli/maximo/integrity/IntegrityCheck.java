package com.ibm.tivoli.maximo.integrity;

import psdi.util.MXException;

/**
 * One integrity check of the database: it logs its title, runs when its conditions and
 * prerequisites hold, and hands each problem it finds to the ReportCollector.
 */
public abstract class IntegrityCheck
{
	protected DatabaseInformation di;
	protected ReportCollector rc;
	protected ValidateLogger vl;

	public IntegrityCheck(DatabaseInformation di, ReportCollector rc, ValidateLogger vl)
	{
		this.di = di;
		this.rc = rc;
		this.vl = vl;
	}

	/**
	 * The title logged when the check starts; null for none.
	 */
	public abstract MXException getTitle();

	/**
	 * True when the check applies to this database (its version and settings).
	 */
	public abstract boolean conditionsCheck() throws Exception;

	/**
	 * True when the checks this one relies on allow it to run.
	 */
	public abstract boolean prerequisitesCheck();

	/**
	 * Looks for the problems and reports them.
	 */
	protected abstract void check() throws Exception;

	/**
	 * Logs the title, then checks when the conditions and prerequisites hold.
	 */
	public void doCheck() throws Exception
	{
		MXException title = getTitle();
		// The title is logged even when the check then does not run, so every check appears in the
		// log.
		if (title != null && vl != null)
			vl.info("scriptapp.comment", title);
		// Prerequisites are not asked when the conditions fail.
		if (conditionsCheck() && prerequisitesCheck())
			check();
	}

	protected void reportProblem(Report report) throws Exception
	{
		// The collector may also apply the report's repair here, so this can throw.
		rc.report(report);
	}
}
